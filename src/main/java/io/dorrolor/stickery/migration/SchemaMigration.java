/*
 * Upgrades the StickerPack Realm class one schema version at a time: version 1 gains three
 * Telegram bot string fields, and version 2 gains imageDataVersion.
 */
package io.dorrolor.stickery.migration;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Objects;

public class SchemaMigration implements RealmMigration
{
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion)
    {
        RealmSchema schema = realm.getSchema();
        if(oldVersion == 1)
        {
            // requireNonNull throws if the schema has no StickerPack class.
            Objects.requireNonNull(schema.get("StickerPack"))
                    .addField("telegramBotURL", String.class)
                    .addField("telegramBotName", String.class)
                    .addField("telegramBotUserId", String.class);
            // Bumping oldVersion lets a version-1 file go on into the next step, so oldVersion 1
            // runs both blocks and oldVersion 2 runs only the second.
            ++oldVersion;
        }
        if(oldVersion == 2)
        {
            Objects.requireNonNull(schema.get("StickerPack"))
                    .addField("imageDataVersion", String.class);
        }

    }
}
