/*
 * Assembles the kick-screen Adventure component from config values: a framed title, the reason
 * text, an optional copyable code and a row of clickable link buttons. Each section is built as
 * its own component and then appended in a fixed order: header, body, code block, links header,
 * link row, footer. The two-argument overload passes a null code, so its result has no code block.
 */
package dev.valvilio.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * KickBuilder — строит красивое сообщение кика с кликабельными ссылками.
 */
public final class KickBuilder {

    /**
     * The private constructor and final class leave only the static build methods for callers.
     */
    private KickBuilder() {}

    /**
     * Each of code, the Discord invite and the Telegram handle decides whether its own part
     * appears, while the site button is added on every call.
     */
    public static Component build(String code, FileConfiguration cfg, String reason) {
        String siteUrl  = cfg.getString("site.url", "https://auth-portal.example");
        // Discord and Telegram default to empty strings, and an empty value later means that
        // button is left out of the row.
        String dcInvite = cfg.getString("links.discord", "");
        String tgBot    = cfg.getString("links.telegram", "");
        String authPath = cfg.getString("site.auth-path", "/auth");
        // The reason doubles as a config path: the configured text is used when the path exists,
        // otherwise the reason string itself is shown, so callers may pass either a key or ready
        // text.
        String reasonTxt= cfg.getString(reason, reason);

        // One newline component is reused throughout; Adventure components are immutable, so
        // appending to nl returns new components and nl itself stays a bare newline.
        Component nl = Component.newline();

        // Заголовок
        Component header = Component.text("══════════════════════",
                TextColor.color(0x2D333B)).append(nl)
            .append(Component.text("  Aurora Network  ",
                TextColor.color(0x58A6FF), TextDecoration.BOLD)).append(nl)
            .append(Component.text("══════════════════════",
                TextColor.color(0x2D333B)));

        // Тело
        Component body = nl.append(nl)
            .append(Component.text("  ", NamedTextColor.WHITE))
            .append(Component.text(reasonTxt, TextColor.color(0xE6EDF3)));

        // Код авторизации
        Component codeBlock = Component.empty();
        // Null and empty codes both skip this block and leave Component.empty(), which adds
        // nothing when appended.
        if (code != null && !code.isEmpty()) {
            codeBlock = nl.append(nl)
                .append(Component.text("  Твой код: ", TextColor.color(0x8B949E)))
                .append(Component.text(code,
                    TextColor.color(0xFFD060), TextDecoration.BOLD))
                .append(Component.text("  "))
                .append(Component.text("[Скопировать]",
                    TextColor.color(0xF0A040), TextDecoration.BOLD)
                    .clickEvent(ClickEvent.copyToClipboard(code))
                    .hoverEvent(HoverEvent.showText(
                        Component.text("Скопировать код " + code))));
        }

        // Кнопки
        Component linksHeader = nl.append(nl)
            .append(Component.text("  Привяжи аккаунт:", TextColor.color(0x8B949E)))
            .append(nl).append(Component.text("  "));

        // The row starts empty so each present optional button can be appended in turn, each
        // followed by a two-space separator.
        Component linkRow = Component.empty();
        if (!dcInvite.isEmpty()) {
            linkRow = linkRow
                .append(Component.text("[Discord]",
                    TextColor.color(0x5865F2), TextDecoration.BOLD)
                    .clickEvent(ClickEvent.openUrl(dcInvite))
                    .hoverEvent(HoverEvent.showText(Component.text("Открыть Discord-сервер"))))
                .append(Component.text("  "));
        }
        if (!tgBot.isEmpty()) {
            // Every @ is stripped, so a handle given as @mybot becomes the path mybot after the
            // fixed Telegram prefix.
            String tgUrl = "https://t.me/" + tgBot.replace("@", "");
            linkRow = linkRow
                .append(Component.text("[Telegram]",
                    TextColor.color(0x229ED9), TextDecoration.BOLD)
                    .clickEvent(ClickEvent.openUrl(tgUrl))
                    .hoverEvent(HoverEvent.showText(Component.text("Открыть Telegram-бота"))))
                .append(Component.text("  "));
        }
        // The site button is last, so it has no trailing spacer; its URL is siteUrl and authPath
        // joined as-is, with no slash added or removed.
        linkRow = linkRow
            .append(Component.text("[Сайт]",
                TextColor.color(0x3FB950), TextDecoration.BOLD)
                .clickEvent(ClickEvent.openUrl(siteUrl + authPath))
                .hoverEvent(HoverEvent.showText(Component.text("Авторизация через Google / Яндекс"))));

        Component footer = nl.append(nl)
            .append(Component.text("══════════════════════",
                TextColor.color(0x2D333B)));

        // Append order is the on-screen layout; every section after the header opens with its own
        // newlines, so no extra separators are needed here.
        return header.append(body).append(codeBlock)
                     .append(linksHeader).append(linkRow).append(footer);
    }

    public static Component build(FileConfiguration cfg, String reason) {
        return build(null, cfg, reason);
    }
}
