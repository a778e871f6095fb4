// Stand-in for SQLCipher's net.sqlcipher.database.SupportFactory (SQLCipher for Android, an SDK whose
// native library cannot load on a JVM): the open-helper factory Room opens a database through. It
// hands on to Android's own SQLite through androidx.sqlite's framework helper; the passphrase is
// taken but nothing is encrypted.
package net.sqlcipher.database;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportFactory implements SupportSQLiteOpenHelper.Factory {

    public SupportFactory(byte[] passphrase) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new FrameworkSQLiteOpenHelperFactory().create(configuration);
    }
}
