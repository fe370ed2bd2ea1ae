/*
 * Checks how PushMessage fills its fields from an Intent's extras, using a complete `_ap` payload,
 * a sparse one with partial or unreadable values, and an intent that has no `_ap` at all.
 */
package com.garrorel.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Intent;

import com.garrorel.android.PushMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push extras as PushMessage reads them: `_ap` (JSON) with the reply's `mr` ("start.length") and `fb_date`. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushExtrasAreParsedIntoPushMessage() throws Exception {
        // Every key PushMessage reads is set here, so each field below has a value to compare,
        // including the nested data object.
        PushMessage full = new PushMessage(new Intent().putExtra("from", "4711").putExtra("_ap", new JSONObject()
                .put("id", "fb").put("title", "Support").put("text", "Support: Fixed").put("sound", "default")
                .put("uri", "app://thread").put("priority", 2).put("data", new JSONObject().put("k", "v"))
                .put("sync_id", "s1").put("fb_date", 1700000000000L).put("mr", "9.5").toString()));
        assertEquals("4711", full.from);
        assertEquals("fb", full.id);
        assertEquals("Support", full.contentTitle);
        assertEquals("Support: Fixed", full.contentText);
        assertEquals("default", full.sound);
        assertEquals("app://thread", full.uri);
        assertEquals(2, full.priority);
        assertEquals("v", full.data.getString("k"));
        assertEquals("s1", full.syncId);
        assertEquals(Long.valueOf(1700000000000L), full.fbDate);
        // The "mr" value "9.5" is split at the dot, giving a start of 9 and a length of 5.
        assertEquals(Integer.valueOf(9), full.mrStart);
        assertEquals(Integer.valueOf(5), full.mrLength);

        // A lone "3" in mr gives a start with no length, and an fb_date that is not a number reads
        // as null instead of failing the parse.
        PushMessage sparse = new PushMessage(new Intent().putExtra("_ap",
                new JSONObject().put("text", "Hi").put("mr", "3").put("fb_date", "yesterday").toString()));
        assertEquals(Integer.valueOf(3), sparse.mrStart);
        assertNull(sparse.mrLength);
        assertNull(sparse.fbDate);
        assertNull(sparse.id);
        assertNull(sparse.sound);
        // An absent priority reads as 0, while the other absent fields read as null.
        assertEquals(0, sparse.priority);

        // An intent with other extras but no `_ap` is refused outright with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new PushMessage(new Intent().putExtra("message", "x")));
    }
}
