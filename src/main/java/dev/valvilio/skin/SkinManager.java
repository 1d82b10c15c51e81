/*
 * Sets, stores and reapplies player skins on a Paper server. A skin comes either from another
 * account, resolved through the configurable Mojang name and session APIs, or from an image URL
 * that is downloaded, saved as a PNG and uploaded to a Mineskin service that returns signed
 * texture data. Network work runs in CompletableFuture.runAsync. Applying a profile, editing the
 * shared YAML store and calling back with config messages are posted to the server thread through
 * the Bukkit scheduler. Entries live under the lowercased player name in skins.yml, and
 * applyStoredSkin reapplies them.
 */
package dev.valvilio.skin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import dev.valvilio.ValviLioPlugin;
import dev.valvilio.shaded.okhttp3.MediaType;
import dev.valvilio.shaded.okhttp3.MultipartBody;
import dev.valvilio.shaded.okhttp3.OkHttpClient;
import dev.valvilio.shaded.okhttp3.Request;
import dev.valvilio.shaded.okhttp3.RequestBody;
import dev.valvilio.shaded.okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SkinManager {

    /** Скин — PNG 64×64; изображение больше 1 МБ не скачивается. */
    private static final int MAX_IMAGE_BYTES = 1024 * 1024;

    private final ValviLioPlugin plugin;
    private final Logger       logger;
    private final File         file;
    private final File         skinsDir;
    /**
     * Shared client with 10-second connect and read timeouts; downloadImage copies it with
     * newBuilder to add its address check, so the base client itself has no such check.
     */
    private final OkHttpClient http;
    /**
     * In-memory copy of skins.yml keyed by lowercased player name, replaced by load and written
     * whole by save; every set call in this class runs inside a main-thread scheduler task.
     */
    private       YamlConfiguration cfg;

    /**
     * Fields are assigned before load so it can find skins.yml, and the skins folder is created up
     * front because setSkinFromUrl writes PNGs into it without checking.
     */
    public SkinManager(ValviLioPlugin plugin) {
        this.plugin   = plugin;
        this.logger   = plugin.getLogger();
        this.file     = new File(plugin.getDataFolder(), "skins.yml");
        this.skinsDir = new File(plugin.getDataFolder(), "skins");
        if (!skinsDir.exists()) skinsDir.mkdirs();
        this.http = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        load();
    }

    // ── Хранилище ──────────────────────────────────────────────────────────

    private void load() {
        // A failed createNewFile is ignored, and loadConfiguration then yields an empty
        // configuration for a missing or unreadable file, so the manager still starts.
        if (!file.exists()) {
            try { file.createNewFile(); } catch (IOException ignored) {}
        }
        cfg = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Writes the whole in-memory store; an IOException is only logged, and the in-memory changes
     * remain until a later save succeeds.
     */
    private void save() {
        try {
            cfg.save(file);
        } catch (IOException e) {
            logger.warning("Не удалось сохранить skins.yml: " + e.getMessage());
        }
    }

    public void setSkin(Player player, String target, Consumer<String> cb) {
        if (target.startsWith("http://") || target.startsWith("https://")) {
            setSkinFromUrl(player, target, cb);
        } else {
            setSkinFromNick(player, target, cb);
        }
    }

    /**
     * Resolves the nickname to a UUID and fetches that profile's signed textures off the main
     * thread, then on the main thread applies them, stores them with fromUrl false and reports
     * success with {nick} filled in.
     */
    public void setSkinFromNick(Player player, String targetNick, Consumer<String> cb) {
        CompletableFuture.runAsync(() -> {
            try {
                // 1. Получаем UUID по нику
                String uuid = fetchUuid(targetNick);
                // A null UUID covers unknown names and any lookup failure, since fetchUuid logs
                // and swallows its errors.
                if (uuid == null) {
                    Bukkit.getScheduler().runTask(plugin, () ->
                            cb.accept(cfg("skin.not-found").replace("{nick}", targetNick)));
                    return;
                }
                // 2. Получаем данные скина (value + signature)
                String[] data = fetchSkinData(uuid);
                // Null here means the session request failed or the profile had no textures
                // property.
                if (data == null) {
                    Bukkit.getScheduler().runTask(plugin, () ->
                            cb.accept(cfg("skin.fetch-error").replace("{nick}", targetNick)));
                    return;
                }
                String value     = data[0];
                String signature = data[1];

                // Applies the skin first, then records the entry; because the key is the
                // lowercased name, Steve and steve share one entry, and originalName keeps the
                // casing.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    applySkin(player, value, signature);
                    String key = player.getName().toLowerCase();
                    cfg.set(key + ".value",        value);
                    cfg.set(key + ".signature",    signature);
                    cfg.set(key + ".targetNick",   targetNick);
                    cfg.set(key + ".originalName", player.getName());
                    cfg.set(key + ".fromUrl",      false);
                    save();
                    cb.accept(cfg("skin.success-nick").replace("{nick}", targetNick));
                });
            } catch (Exception e) {
                logger.warning("Ошибка установки скина для " + player.getName() + ": " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () ->
                        cb.accept(cfg("skin.error").replace("{error}", e.getMessage())));
            }
        });
    }

    /**
     * Runs download, local save and upload in sequence off the main thread, sending the
     * download-start and upload-start progress messages and then one success or error message
     * through the main thread.
     */
    public void setSkinFromUrl(Player player, String imageUrl, Consumer<String> cb) {
        Bukkit.getScheduler().runTask(plugin, () ->
                cb.accept(cfg("skin.download-start")));

        CompletableFuture.runAsync(() -> {
            try {
                // 1. Скачиваем изображение
                byte[] imageBytes = downloadImage(imageUrl);
                // An empty body counts as a failed download, just like null, which stands for an
                // HTTP error, a rejected address or an image over the size limit.
                if (imageBytes == null || imageBytes.length == 0) {
                    Bukkit.getScheduler().runTask(plugin, () ->
                            cb.accept(cfg("skin.download-error")));
                    return;
                }

                // 2. Сохраняем локально
                File localFile = new File(skinsDir, player.getName().toLowerCase() + ".png");
                // Overwrites the player's previous PNG in the skins folder; the upload reads from
                // this file, and its absolute path is kept in the store.
                try (FileOutputStream fos = new FileOutputStream(localFile)) {
                    fos.write(imageBytes);
                }

                Bukkit.getScheduler().runTask(plugin, () ->
                        cb.accept(cfg("skin.upload-start")));

                // 3. Загружаем на mineskin
                String[] skinData = uploadToMineskin(localFile);
                // Null covers a non-success response, missing data, texture or value fields, and
                // any exception during the upload.
                if (skinData == null) {
                    Bukkit.getScheduler().runTask(plugin, () ->
                            cb.accept(cfg("skin.upload-error")));
                    return;
                }

                String value     = skinData[0];
                String signature = skinData[1];

                Bukkit.getScheduler().runTask(plugin, () -> {
                    applySkin(player, value, signature);
                    String key = player.getName().toLowerCase();
                    cfg.set(key + ".value",            value);
                    cfg.set(key + ".signature",        signature);
                    // The placeholder custom_url together with fromUrl true marks the entry as
                    // custom, so applyStoredSkin reapplies it even for version-4 UUIDs.
                    cfg.set(key + ".targetNick",       "custom_url");
                    cfg.set(key + ".originalName",     player.getName());
                    cfg.set(key + ".fromUrl",          true);
                    cfg.set(key + ".localSkinFile",    localFile.getAbsolutePath());
                    save();
                    cb.accept(cfg("skin.success-url"));
                });

            } catch (Exception e) {
                logger.warning("Ошибка установки скина по URL для " + player.getName() + ": " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () ->
                        cb.accept(cfg("skin.error-url").replace("{error}", e.getMessage())));
            }
        });
    }

    /**
     * Применить сохранённый скин.
     *
     * - Лицензионники (UUID v4): скин устанавливается ТОЛЬКО если был явно задан
     *   через /skin set или /skin seturl (fromUrl=true или targetNick != их имени).
     *   Без кастомного скина — не трогаем.
     * - Пиратки (нелицензионные UUID): скин применяется всегда если сохранён.
     */
    public void applyStoredSkin(Player player) {
        String key = player.getName().toLowerCase();
        // Players with no entry are left alone; otherwise a skin counts as custom when fromUrl is
        // true or targetNick differs from the name ignoring case, e.g. targetNick Notch for Steve
        // is custom and steve for Steve is not, and version-4 players with a non-custom skin
        // return before anything is applied.
        if (!cfg.contains(key)) return;

        // Проверяем является ли это кастомным скином (установлен через /skin)
        boolean isCustomSkin = cfg.getBoolean(key + ".fromUrl", false)
                || (cfg.getString(key + ".targetNick") != null
                    && !cfg.getString(key + ".targetNick", "").equalsIgnoreCase(player.getName()));

        // Лицензионники без кастомного скина — не трогаем
        if (player.getUniqueId().version() == 4 && !isCustomSkin) return;

        String value = cfg.getString(key + ".value");
        String sig   = cfg.getString(key + ".signature");
        // Entries missing either part are skipped; a URL skin without a signature was stored as an
        // empty string, which passes this check.
        if (value == null || sig == null) return;

        // Applied 10 ticks later on the main thread, using the value and signature read now rather
        // than reread from the store.
        Bukkit.getScheduler().runTaskLater(plugin, () -> applySkin(player, value, sig), 10L);
    }

    /**
     * Для ЛИЦЕНЗИОННОГО игрока получает скин его аккаунта с Mojang
     * и сохраняет его.
     */
    public void autoApplyLicensedSkin(Player player, String uuid) {
        // Only version-4 UUIDs qualify, and an existing value is never overwritten, so a skin
        // stored earlier through setSkin stays in place.
        if (!isLicensedPlayer(player)) return;
        // Если скин уже сохранён — не перезаписываем
        String key = player.getName().toLowerCase();
        if (cfg.contains(key + ".value")) return;

        CompletableFuture.runAsync(() -> {
            try {
                // Dashes are stripped before the session request, e.g.
                // a1b2c3d4-0000-4000-8000-000000000001 becomes a1b2c3d4000040008000000000000001; a
                // null result or any exception is dropped silently.
                String[] data = fetchSkinData(uuid.replace("-", ""));
                if (data == null) return;
                // Stores the account's own textures without applying them; since targetNick equals
                // the player's name, applyStoredSkin treats the entry as non-custom and skips it
                // for this licensed player.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    cfg.set(key + ".value",        data[0]);
                    cfg.set(key + ".signature",    data[1]);
                    cfg.set(key + ".targetNick",   player.getName());
                    cfg.set(key + ".originalName", player.getName());
                    cfg.set(key + ".fromUrl",      false);
                    save();
                });
            } catch (Exception ignored) {}
        });
    }

    /** Проверяет является ли игрок лицензионным по UUID */
    public boolean isLicensedPlayer(Player player) {
        // Version 4 is the random UUID form given to online accounts; name-derived offline-mode
        // UUIDs are version 3 and fail this check.
        return player.getUniqueId().version() == 4;
    }

    public String getSavedTargetNick(String playerKey) {
        // Returns null when nothing is stored, the player's saved name for an auto-saved account
        // skin, or custom_url for an image skin.
        return cfg.getString(playerKey.toLowerCase() + ".targetNick");
    }

    /**
     * Возвращает хеш скина из URL текстуры.
     * Хеш — последний сегмент URL текстуры (base64-декодируем value).
     */
    public String getSkinTextureHash(String playerKey) {
        String key = playerKey.toLowerCase();
        String value = cfg.getString(key + ".value");
        if (value == null || value.isEmpty()) return null;
        // value — base64 JSON вида {"textures":{"SKIN":{"url":"...hash"}}}
        try {
            // Any decoding, parsing or cast failure is caught below, logged and turned into null.
            byte[] decoded = Base64.getDecoder().decode(value);
            String json = new String(decoded, StandardCharsets.UTF_8);
            JSONParser   parser = new JSONParser();
            JSONObject   root   = (JSONObject) parser.parse(json);
            JSONObject   textures = (JSONObject) root.get("textures");
            if (textures == null) return null;
            JSONObject skin = (JSONObject) textures.get("SKIN");
            if (skin == null) return null;
            String url = (String) skin.get("url");
            if (url == null) return null;
            // Returns the text after the last slash, e.g. a URL ending in /texture/abc123 gives
            // "abc123", and a URL ending in a slash gives an empty string.
            int slash = url.lastIndexOf('/');
            return slash >= 0 ? url.substring(slash + 1) : null;
        } catch (Exception e) {
            logger.warning("getSkinTextureHash failed for " + playerKey + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Формирует URL Visage для отображения скина.
     * accountId — Mojang UUID с дефисами или без, или ник (если не удалось получить UUID).
     */
    public String getSkinDisplayUrl(String accountId, String nick, String type) {
        // Uses accountId without dashes when it is present and differs from nick, else the nick,
        // e.g. ("ab-cd", "Steve", "bust") ends in bust/128/abcd, and (null, "Steve", "face") ends
        // in face/128/Steve.
        String id = accountId;
        if (id != null && !id.isEmpty() && !id.equals(nick)) {
            // убираем дефисы если UUID пришёл с ними
            id = id.replace("-", "");
        } else {
            id = nick; // fallback — ник
        }
        return "https://visage.surgeplay.com/" + type + "/128/" + id;
    }

    // ── Application ────────────────────────────────────────────────────────

    private void applySkin(Player player, String value, String signature) {
        try {
            // Drops every existing textures property before adding the new one, so the profile
            // carries a single skin, then writes the profile back to the player.
            PlayerProfile profile = player.getPlayerProfile();
            profile.getProperties().removeIf(p -> p.getName().equals("textures"));
            profile.setProperty(new ProfileProperty("textures", value, signature));
            player.setPlayerProfile(profile);
            // Явно перерисовываем скин для всех онлайн игроков
            for (Player other : Bukkit.getOnlinePlayers()) {
                // Hiding and re-showing the player for every other online player makes their
                // clients receive the player again with the new textures; the player itself is
                // skipped.
                if (!other.equals(player)) {
                    other.hidePlayer(plugin, player);
                    other.showPlayer(plugin, player);
                }
            }
        } catch (Exception e) {
            logger.warning("Ошибка применения скина к " + player.getName() + ": " + e.getMessage());
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private byte[] downloadImage(String imageUrl) {
        try {
            Request req = new Request.Builder()
                    .url(imageUrl)
                    .addHeader("User-Agent", "ValviLio-Plugin/2.5")
                    .build();
            // The copy shares the base client's settings and adds a network interceptor, which
            // OkHttp runs once a connection exists, so it checks the address actually connected to
            // on every network request, including redirect hops.
            OkHttpClient client = http.newBuilder()
                    .addNetworkInterceptor(chain -> {
                        InetAddress addr = chain.connection() != null
                                ? chain.connection().socket().getInetAddress() : null;
                        // A missing connection or an internal address aborts the call with an
                        // IOException, which the outer catch logs and turns into null.
                        if (addr == null || isInternalAddress(addr)) {
                            throw new IOException("Адрес недоступен: " + chain.request().url().host());
                        }
                        return chain.proceed(chain.request());
                    })
                    .build();
            try (Response resp = client.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) return null;
                // Reads at most one byte past the limit, so oversize bodies are detected without
                // buffering them: a body of exactly 1,048,576 bytes is returned, while a larger
                // one yields 1,048,577 bytes and therefore null.
                byte[] bytes = resp.body().byteStream().readNBytes(MAX_IMAGE_BYTES + 1);
                return bytes.length > MAX_IMAGE_BYTES ? null : bytes;
            }
        } catch (Exception e) {
            logger.warning("downloadImage error: " + e.getMessage());
            return null;
        }
    }

    /**
     * True for loopback, wildcard, site-local (e.g. 10.x or 192.168.x), link-local and multicast
     * addresses, plus IPv6 unique-local fc00::/7, whose first byte masked with 0xfe equals 0xfc,
     * e.g. fd12:: because 0xfd & 0xfe = 0xfc.
     */
    private static boolean isInternalAddress(InetAddress a) {
        return a.isLoopbackAddress() || a.isAnyLocalAddress() || a.isSiteLocalAddress()
                || a.isLinkLocalAddress() || a.isMulticastAddress()
                || (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc);
    }

    private String[] uploadToMineskin(File pngFile) {
        try {
            // Sends the saved PNG as the multipart form field "file" with type image/png, reading
            // it from disk rather than from the downloaded bytes.
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", pngFile.getName(),
                            RequestBody.create(pngFile, MediaType.parse("image/png")))
                    .build();

            // The base URL comes from skin.mineskin-url, defaulting to the public Mineskin API,
            // and /generate/upload is appended to it.
            Request req = new Request.Builder()
                    .url(plugin.getConfig().getString("skin.mineskin-url", "https://api.mineskin.org") + "/generate/upload")
                    .addHeader("User-Agent", "ValviLio-Plugin/2.5")
                    .post(body)
                    .build();

            try (Response resp = http.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) return null;
                String json = resp.body().string();
                JSONObject root = (JSONObject) new JSONParser().parse(json);
                // Ответ: {"data":{"texture":{"value":"...","signature":"..."}}}
                JSONObject skinObj = (JSONObject) root.get("data");
                if (skinObj == null) return null;
                JSONObject textureObj = (JSONObject) skinObj.get("texture");
                if (textureObj == null) return null;
                String value     = (String) textureObj.get("value");
                String signature = (String) textureObj.get("signature");
                if (value == null) return null;
                // A missing signature becomes an empty string rather than null, so callers get a
                // two-element array with a non-null value.
                return new String[]{value, signature != null ? signature : ""};
            }
        } catch (Exception e) {
            logger.warning("uploadToMineskin error: " + e.getMessage());
            return null;
        }
    }

    /** GET https://api.mojang.com/users/profiles/minecraft/<nick> → UUID */
    private String fetchUuid(String nick) {
        try {
            // The nickname is appended to the path as given; the result is the response's id
            // field, and a non-success response, a missing id or any error yields null.
            Request req = new Request.Builder()
                    .url(plugin.getConfig().getString("skin.mojang-api-url", "https://api.mojang.com") + "/users/profiles/minecraft/" + nick)
                    .build();
            try (Response resp = http.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) return null;
                JSONObject json = (JSONObject) new JSONParser().parse(resp.body().string());
                return (String) json.get("id");
            }
        } catch (Exception e) {
            logger.warning("fetchUuid error for " + nick + ": " + e.getMessage());
            return null;
        }
    }

    /** GET sessionserver.mojang.com/session/minecraft/profile/<uuid>?unsigned=false → [value, signature] */
    private String[] fetchSkinData(String uuid) {
        try {
            // unsigned=false asks for signed properties; the base URL can be changed through
            // skin.session-server-url.
            Request req = new Request.Builder()
                    .url(plugin.getConfig().getString("skin.session-server-url", "https://sessionserver.mojang.com") + "/session/minecraft/profile/" + uuid + "?unsigned=false")
                    .build();
            try (Response resp = http.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) return null;
                JSONObject json = (JSONObject) new JSONParser().parse(resp.body().string());
                JSONArray props = (JSONArray) json.get("properties");
                if (props == null) return null;
                // Returns the first property named textures as [value, signature], with either
                // element null if that field is missing; a list with no textures entry falls
                // through to null.
                for (Object o : props) {
                    JSONObject prop = (JSONObject) o;
                    if ("textures".equals(prop.get("name"))) {
                        return new String[]{
                                (String) prop.get("value"),
                                (String) prop.get("signature")
                        };
                    }
                }
            }
        } catch (Exception e) {
            logger.warning("fetchSkinData error for " + uuid + ": " + e.getMessage());
        }
        return null;
    }

    private String cfg(String path) {
        // Looks up a message in the plugin config and falls back to the path itself, so a missing
        // key shows text like skin.error.
        return plugin.getConfig().getString(path, path);
    }
}
