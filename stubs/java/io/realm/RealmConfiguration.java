// Stands in for Realm's Java API (io.realm.RealmConfiguration): where a realm lives and how it is opened.
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.Arrays;

public class RealmConfiguration {
    final String path;
    final byte[] key;
    final long schemaVersion;
    final RealmMigration migration;
    final boolean deleteIfMigrationNeeded;
    final Class<?>[] modelClasses;

    private RealmConfiguration(Builder builder) {
        path = new File(builder.directory, builder.name).getAbsolutePath();
        key = builder.key;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
        deleteIfMigrationNeeded = builder.deleteIfMigrationNeeded;
        modelClasses = builder.modelClasses;
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";
        private byte[] key;
        private long schemaVersion;
        private RealmMigration migration;
        private boolean deleteIfMigrationNeeded;
        /**
         * Without modules the stub stores an empty schema, while Realm's default module covers
         * every model class.
         */
        private Class<?>[] modelClasses = new Class<?>[0];

        public Builder() {
            if (Realm.filesDir == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            directory = Realm.filesDir;
        }

        public Builder name(String filename) {
            name = filename;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) {
                throw new IllegalArgumentException("The provided key must be 64 bytes.");
            }
            this.key = Arrays.copyOf(key, key.length);
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            deleteIfMigrationNeeded = true;
            return this;
        }

        public Builder modules(Object baseModule) {
            RealmModule module = baseModule.getClass().getAnnotation(RealmModule.class);
            if (module == null) {
                throw new IllegalArgumentException(baseModule.getClass().getCanonicalName()
                        + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
            modelClasses = module.classes();
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
