/*
 * Starts LogPushService through Robolectric with a signed-in user in the intent, after writing the
 * log file that the service reads. Each test then watches the backend's requests to PATH and
 * checks whether the file still exists. start creates the service and delivers one start command
 * (flags 0, start id 1), and each test destroys the service after its waits.
 */
package com.selmelia.weike.android.service;

import android.content.Intent;

import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.LoginedUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** LogPushService sends respLog.log when started, and deletes it only when the backend answers "1". */
public class LogPushServiceTest extends AppTestBase {
    private static final String PATH = "/log/logException.htm";
    private final File log = new File(Constants.LOG_OUT_PATH + "respLog.log");

    private ServiceController<LogPushService> start(LoginedUser user) {
        return Robolectric.buildService(LogPushService.class, new Intent().putExtra("loginedUser", user))
                .create().startCommand(0, 1);
    }

    /**
     * Creates the parent folders first so the write also works before the log folder exists;
     * existing content is replaced.
     */
    private void writeLog(byte[] content) throws Exception {
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), content);
    }

    @Test
    public void pushesAtMostAMillionBytesAndDeletesTheLog() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        // The first 1,000,000 bytes are 'e' and the last 100 are 'x'. An errorInfo equal to the
        // first million bytes therefore proves the push stopped exactly at that limit, because any
        // 'x' in it would mean more was sent.
        byte[] content = new byte[1000100];
        Arrays.fill(content, (byte) 'e');
        Arrays.fill(content, 1000000, content.length, (byte) 'x');
        writeLog(content);

        ServiceController<LogPushService> service = start(user);
        // Waits up to 20000 ms; per the class comment, deletion only happens after a "1" answer.
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return !log.exists();
            }
        }, 20000));
        service.destroy();
        List<Map<String, String>> sent = backend.requests(PATH);
        // Only the latest request to PATH is checked.
        Map<String, String> last = sent.get(sent.size() - 1);
        assertEquals(user.getUserId(), last.get("userId"));
        // Every byte is ASCII, so one million bytes decode to one million characters.
        assertEquals(new String(content, 0, 1000000, "UTF-8"), last.get("errorInfo"));
    }

    @Test
    public void refusedPushKeepsTheLog() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        writeLog(new byte[0]); // nothing to report: the backend refuses the push without errorInfo
        // Stored before the start so that only requests sent by this service instance count.
        final int before = backend.requests(PATH).size();

        ServiceController<LogPushService> service = start(user);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return backend.requests(PATH).size() > before;
            }
        }, 20000));
        // Once a request has gone out, the log must survive for another 1500 ms; waitFor returning
        // false means it was not deleted in that time.
        assertFalse(waitFor(new Condition() {
            public boolean holds() {
                return !log.exists();
            }
        }, 1500));
        service.destroy();
    }
}
