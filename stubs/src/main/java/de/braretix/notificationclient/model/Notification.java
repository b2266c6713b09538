// Stand-in for the maker's notification client library (de.braretix.notificationclient).
package de.braretix.notificationclient.model;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** A notification for some receivers of one tenant, with its title and text in German and per locale. */
public record Notification(UUID tenantId, String appId, String title, String text, NotificationType type,
        Map<Locale, String> localizedTitle, Map<Locale, String> localizedText, Collection<String> receivers,
        @Nullable String payload, @Nullable String targetId) {

    public static Builder builder(final UUID tenantId, final String appId, final String title, final String text,
            final NotificationType type) {
        return new Builder(tenantId, appId, title, text, type);
    }

    public static final class Builder {
        private final UUID _tenantId;
        private final String _appId;
        private final String _title;
        private final String _text;
        private final NotificationType _type;
        private Map<Locale, String> _localizedTitle = Map.of();
        private Map<Locale, String> _localizedText = Map.of();
        private Collection<String> _receivers = Set.of();
        private @Nullable String _payload;
        private @Nullable String _targetId;

        private Builder(final UUID tenantId, final String appId, final String title, final String text,
                final NotificationType type) {
            _tenantId = tenantId;
            _appId = appId;
            _title = title;
            _text = text;
            _type = type;
        }

        public Builder withLocalizedTitle(final Map<Locale, String> localizedTitle) {
            _localizedTitle = localizedTitle;
            return this;
        }

        public Builder withLocalizedText(final Map<Locale, String> localizedText) {
            _localizedText = localizedText;
            return this;
        }

        public Builder withReceivers(final Collection<String> receivers) {
            _receivers = receivers;
            return this;
        }

        public Builder withPayload(final String payload) {
            _payload = payload;
            return this;
        }

        public Builder withTargetId(final String targetId) {
            _targetId = targetId;
            return this;
        }

        public Notification build() {
            return new Notification(_tenantId, _appId, _title, _text, _type, _localizedTitle, _localizedText,
                    _receivers, _payload, _targetId);
        }
    }
}
