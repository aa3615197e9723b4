/*
 * Robolectric tests of the reading statistics screen, opened from the user centre by a logged-in
 * user. Each test records readings on BookStoreServer, holds the server while the screen is built
 * and releases it once the request waits. It then checks the summary text, the bar and hourly line
 * charts and the category cells, or the empty and blank answers.
 */
package com.soltazo.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.soltazo.android.server.BookStoreServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Reading statistics, opened from the user centre by a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class ReadHistoryTest {

	@Before
	public void setUp() {
		TestApp.reset();
	}

	@Test
	public void showsSummaryBarsHoursAndTypes() throws Exception {
		String uid = TestApp.login("ann", "x");
		// The arguments are user, book id, day, hour, minutes, a finished flag and null. Over
		// these seven records there are 7 books, 2 finished, 3 days, and 5+5+50+40+30+20+10 = 160
		// minutes, which is 2 hours 40 minutes.
		BookStoreServer.recordReading(uid, "9001", "2024-05-01", 8, 5, false, null);
		BookStoreServer.recordReading(uid, "9002", "2024-05-01", 8, 5, false, null);
		BookStoreServer.recordReading(uid, "7757", "2024-05-01", 9, 50, true, null);
		BookStoreServer.recordReading(uid, "3048", "2024-05-02", 21, 40, false, null);
		BookStoreServer.recordReading(uid, "5477", "2024-05-02", 21, 30, false, null);
		BookStoreServer.recordReading(uid, "1021", "2024-05-03", 22, 20, false, null);
		BookStoreServer.recordReading(uid, "2036", "2024-05-03", 23, 10, true, null);
		Activity stats = openFromCentre();

		assertEquals("共读过7本书，读完2本，阅读3天，累计2小时40分钟", text(stats, R.id.infoTv));
		BarData bars = ((BarChart) stats.findViewById(R.id.chart)).getData();
		assertEquals(Arrays.asList("读过", "读完", "天数", "小时"), bars.getXVals());
		// The bars are the four summary numbers: the 160 minutes show as 2 whole hours.
		assertEquals("0:7.0 1:2.0 2:3.0 3:2.0", entries(bars.getDataSets().get(0).getYVals()));
		LineData line = ((LineChart) stats.findViewById(R.id.linechart)).getData();
		List<? extends Entry> minutes = line.getDataSets().get(0).getYVals();
		// One line point for each hour of the day, from 0 to 23.
		assertEquals(24, minutes.size());
		// The minutes are summed per hour: hour 8 has 5+5 = 10 and hour 21 has 40+30 = 70. Hour 0,
		// with no reading, is 0.
		assertEquals("0:0.0 8:10.0 9:50.0 21:70.0 23:10.0", entries(Arrays.asList(minutes.get(0), minutes.get(8), minutes.get(9), minutes.get(21), minutes.get(23))));
		// the first pie item shows in the cell with id text3, the third in text1
		assertEquals("其他\n2", text(stats, R.id.text3));
		assertEquals("经济金融\n2", text(stats, R.id.text2));
		assertEquals("心理学\n1", text(stats, R.id.text1));
		assertEquals("文学\n1", text(stats, R.id.text4));
		assertEquals("生活\n1", text(stats, R.id.text5));
	}

	@Test
	public void noRecordsOrBlankAnswer() throws Exception {
		TestApp.login("ann", "x");
		Activity stats = openFromCentre();
		assertEquals("暂无数据", text(stats, R.id.infoTv));
		// With no records the bar chart gets no data, and the screen stays open.
		assertNull(((BarChart) stats.findViewById(R.id.chart)).getData());
		assertTrue(!stats.isFinishing());

		BookStoreServer.reset(); // the server no longer knows the user: it answers blank
		stats = openFromCentre();
		assertEquals("数据获取失败,请重试.", ShadowToast.getTextOfLatestToast());
		// A blank answer shows the failure toast and closes the screen.
		assertTrue(stats.isFinishing());
	}

	static Activity openFromCentre() throws Exception {
		Activity center = Robolectric.buildActivity(PercenterActivity.class).setup().get();
		View history = center.findViewById(R.id.reader_history_tv);
		assertEquals(View.VISIBLE, history.getVisibility());
		history.performClick();
		Intent next = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals(ReadHistoryActivity.class.getName(), next.getComponent().getClassName());
		// Held before the screen is built, so its request is still waiting until release.
		BookStoreServer.hold();
		Activity stats = Robolectric.buildActivity(ReadHistoryActivity.class, next).setup().get();
		TestApp.await(() -> BookStoreServer.waiting() > 0);
		BookStoreServer.release();
		// Done once the summary text is filled or the screen is finishing, which covers both the
		// data and the failure case.
		TestApp.await(() -> text(stats, R.id.infoTv).length() > 0 || stats.isFinishing());
		return stats;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Joins entries as "index:value" with spaces, for example an entry at index 8 with value 10
	 * gives "8:10.0".
	 */
	static String entries(List<? extends Entry> list) {
		StringBuilder s = new StringBuilder();
		for (Entry e : list) {
			s.append(s.length() > 0 ? " " : "").append(e.getXIndex()).append(':').append(e.getVal());
		}
		return s.toString();
	}
}
