/*
 * Tests of the Room-backed UserDatabase. A fresh database must hold exactly the eight expected
 * tables and round-trip an attribute update and a stored event. A hand-built version-1 file must
 * open migrated to version 8 with its rows kept. Each test closes and drops the Plotline singleton
 * before and after, so every test opens its own database. DAO work runs through inBackground.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

import so.plotline.insights.Database.Attribute;
import so.plotline.insights.Database.StoredEvent;
import so.plotline.insights.Database.UserDatabase;

/**
 * The build job: the database opens with its 8 tables, and a version-1 file migrates to 8.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * The tables the schema must contain; bookkeeping tables made by SQLite, Android and Room are
     * filtered out in tables() and left out here.
     */
    static final Set<String> TABLES = new HashSet<>(Arrays.asList("events", "attributes", "widget_data",
            "init_data", "storyview", "stored_events", "feature_flags", "shown_notifications"));

    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resetPlotline();
    }

    @After
    public void tearDown() {
        resetPlotline();
    }

    static void resetPlotline() {
        // The open database is closed before the singleton is dropped, so the next test starts
        // with no open connection.
        if (Plotline.instance != null && Plotline.instance.userDb != null) Plotline.instance.userDb.close();
        Plotline.instance = null;
    }

    // Room refuses queries on the main thread, which is the test thread here.
    static void inBackground(Runnable r) throws Exception {
        // get() waits for the task and rethrows a failed assertion inside it, wrapped in an
        // ExecutionException, so the test still fails.
        Executors.newSingleThreadExecutor().submit(r).get();
    }

    static Set<String> tables(SupportSQLiteDatabase sql) {
        Set<String> names = new HashSet<>();
        // android_metadata, room_master_table and sqlite_sequence are created by the platform,
        // Room and AUTOINCREMENT, not by the schema, so they are excluded.
        try (Cursor c = sql.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'room_master_table', 'sqlite_sequence')")) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    @Test
    public void opensWithEightTablesAndRoundTrips() throws Exception {
        Plotline.getInstance().initializeDb(context);
        UserDatabase db = Plotline.getInstance().getDb();
        inBackground(() -> {
            assertEquals(TABLES, tables(db.getOpenHelper().getWritableDatabase()));

            Attribute plan = new Attribute();
            plan.name = "plan";
            plan.value = "free";
            db.getAttributeDao().insert(plan);
            // The update goes by attribute name and replaces the value in the row just inserted.
            db.getAttributeDao().updateAttribute("plan", "pro");
            assertEquals("pro", db.getAttributeDao().getAttribute("plan").value);

            StoredEvent event = new StoredEvent();
            event.eventName = "checkout";
            event.timestamp = 5L;
            db.getStoredEventDao().insert(event);
            // The stored event is read back through the batch query, which is asked for up to 10
            // rows.
            StoredEvent read = db.getStoredEventDao().findBatch(10).get(0);
            assertEquals("checkout", read.eventName);
            // Deleting by the read row's id leaves the batch empty.
            db.getStoredEventDao().deleteByIds(Arrays.asList(read.eventId));
            assertEquals(0, db.getStoredEventDao().findBatch(10).size());
        });
    }

    @Test
    public void migratesVersionOneFileToEight() throws Exception {
        // The two tables as they were before migration 1->2.
        File file = context.getDatabasePath("event-db-4");
        // The databases directory may not exist yet on a fresh app, and openOrCreateDatabase needs
        // it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE `events` (`eventName` TEXT NOT NULL, `count` INTEGER, `first_used` INTEGER, `last_used` INTEGER, PRIMARY KEY(`eventName`))");
        old.execSQL("CREATE TABLE `attributes` (`attributeName` TEXT NOT NULL, `attribute_value` TEXT, PRIMARY KEY(`attributeName`))");
        // The count 3 is checked after migration to show existing event rows survive.
        old.execSQL("INSERT INTO events (eventName, count, first_used, last_used) VALUES (?, ?, ?, ?)", new Object[]{"App Open", 3, 1, 2});
        old.execSQL("INSERT INTO attributes (attributeName, attribute_value) VALUES (?, ?)", new Object[]{"plan", "free"});
        // Version 1 makes Room run every migration from 1 up to 8 when the file is opened.
        old.setVersion(1);
        // Closed so that Room opens the file itself.
        old.close();

        Plotline.getInstance().initializeDb(context);
        UserDatabase db = Plotline.getInstance().getDb();
        inBackground(() -> {
            // Opening runs the migrations and Room's schema check, which throws on a mismatch.
            SupportSQLiteDatabase sql = db.getOpenHelper().getWritableDatabase();
            assertEquals(8, sql.getVersion());
            assertEquals(TABLES, tables(sql));
            // The event and attribute rows written before migration read back through the current
            // DAOs.
            assertEquals(Integer.valueOf(3), db.getEventDao().getEvent("App Open").count);
            assertEquals("free", db.getAttributeDao().getAttribute("plan").value);
        });
    }
}
