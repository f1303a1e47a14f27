/*
 * Tests for the full-link log table. Each test resets the SDK, initialises a fresh database and
 * takes its full-link table. Rows are built with item() and keyed by a nano-time string. Each test
 * drives insertBatch, queryAll, deleteByNanoTime and deleteByNanoTimes, then checks their returned
 * counts and the cmd values that cmds() reads back in row order.
 */
package com.tencent.klevin.ads.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.klevin.TestSupport;
import com.tencent.klevin.protocol.logreport.nano.Logreport.MsgItem;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullLinkLogTableTest {
    private FullLinkLogTable table;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the database is fetched, so each test starts from the state
        // TestSupport.reset leaves rather than from an earlier test's rows.
        TestSupport.reset();
        AdDatabase database = AdDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.initTables();
        table = database.getFullLinkTable();
    }

    /**
     * Fills every MsgItem field with a distinct value so the read-back test can tell each column
     * apart. The requestId is derived from the nano time, so nano time "11" gives "req-11".
     */
    private static ReportItem item(String nanoTime, String cmd, Position position) {
        MsgItem msg = new MsgItem();
        msg.msgTimestamp = 1700000000000L;
        msg.module = "ad";
        msg.requestId = "req-" + nanoTime;
        msg.cmd = cmd;
        msg.resultCode = "0";
        msg.errMsg = "e";
        msg.param = "p";
        msg.logLevel = 2;
        msg.message = "m";
        msg.reportState = "s";
        msg.costTime = 15;
        msg.positions = position;
        ReportItem item = new ReportItem();
        item.setMsgItem(msg);
        item.setNanoTime(nanoTime);
        return item;
    }

    /**
     * Joins each row's cmd with spaces in queryAll order, so rows a and b give "a b". The trim
     * makes an empty table yield "", which batchFailingPartWayStoresNone checks.
     */
    private String cmds() {
        StringBuilder sb = new StringBuilder();
        for (ReportItem item : table.queryAll()) {
            sb.append(item.getMsgItem().cmd).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void initRecordsTheEnvEvent() throws Exception {
        // After only an SDK init, the table is expected to hold exactly one row. That row is the
        // env event: module "init", cmd "env", result "0", log level 4, with a JSON param naming
        // the model and network type.
        TestSupport.initSdk();

        List<ReportItem> rows = table.queryAll();
        assertEquals(1, rows.size());
        MsgItem msg = rows.get(0).getMsgItem();
        assertEquals("init env 0 4", msg.module + " " + msg.cmd + " " + msg.resultCode + " " + msg.logLevel);
        JSONObject env = new JSONObject(msg.param);
        assertEquals("robolectric", env.getString("model"));
        assertTrue(env.has("network_type"));
    }

    @Test
    public void rowsReadBackWithEveryField() {
        Position position = new Position();
        // A posId beyond the int range checks that the value survives the round trip as a long.
        position.posId = 9000000000L;
        position.adCount = 3;
        position.adRewardTrigger = 2;
        List<ReportItem> batch = Arrays.asList(item("11", "a", position), item("12", "b", null));
        assertEquals(2, table.insertBatch(batch));
        // Items already saved are skipped.
        assertEquals(0, table.insertBatch(batch));

        List<ReportItem> rows = table.queryAll();
        assertEquals(2, rows.size());
        MsgItem a = rows.get(0).getMsgItem();
        // The first row read back is the first item inserted, "11". Every field plus the nano time
        // must come back in the order they are concatenated here.
        assertEquals("1700000000000 ad req-11 a 0 e p 2 m s 15 9000000000 3 2 11",
                a.msgTimestamp + " " + a.module + " " + a.requestId + " " + a.cmd + " " + a.resultCode + " "
                        + a.errMsg + " " + a.param + " " + a.logLevel + " " + a.message + " " + a.reportState
                        + " " + a.costTime + " " + a.positions.posId + " " + a.positions.adCount + " "
                        + a.positions.adRewardTrigger + " " + rows.get(0).getNanoTime());
        // A row without a position stores none, not the previous row's.
        assertEquals(0, rows.get(1).getMsgItem().positions.posId);
    }

    @Test
    public void deletesRemoveOnlyTheNamedRows() {
        table.insertBatch(Arrays.asList(item("1", "a", null), item("2", "b", null), item("3", "c", null),
                item("4", "d", null)));

        // An empty nano time matches no row and deletes nothing.
        assertEquals(0, table.deleteByNanoTime(""));
        assertEquals(1, table.deleteByNanoTime("2"));
        // Only the nano time of each passed item matters here: items with an empty cmd still
        // remove rows "1" and "4". With "2" gone earlier, only "c" is left.
        assertEquals(2, table.deleteByNanoTimes(Arrays.asList(item("1", "", null), item("4", "", null))));
        assertEquals(0, table.deleteByNanoTimes(new ArrayList<ReportItem>()));
        assertEquals("c", cmds());
    }

    @Test
    public void batchFailingPartWayStoresNone() {
        ReportItem broken = item("6", "y", null);
        // A null errMsg makes the second row's insert fail, and the first row is expected to be
        // rolled back with it.
        broken.getMsgItem().errMsg = null;

        List<ReportItem> batch = Arrays.asList(item("5", "x", null), broken);
        assertEquals(0, table.insertBatch(batch));
        assertEquals("", cmds());
        // The rolled-back items stay unsaved, so a later batch stores them.
        broken.getMsgItem().errMsg = "e";
        assertEquals(2, table.insertBatch(batch));
        assertEquals("x y", cmds());
    }
}
