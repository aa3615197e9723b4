/*
 * Robolectric tests that open a book by tapping it on the shelf, build FBReader from the intent
 * the shelf starts, and then use its menus: font size, brightness and night settings, search with
 * highlighted results, scrawl drawing and the buy link. One test writes its own EPUB whose
 * stylesheet entry has broken compressed data, to check the book still opens. tearDown puts the
 * reader's static settings back, because they live in singletons that outlive each test.
 */
package com.soltazo.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.reader.common.ScrawlView;
import com.soltazo.reader.view.SearchActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

/** The reader as the shelf opens it: open, settings, search, scrawl, buy. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	private static ZLIntegerRangeOption fontSize() {
		// The base style collection is a singleton, so the font size set here is shared by every
		// test.
		return ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption;
	}

	private static FBReaderApp reader() {
		// Instance() can return null before any reader has been created, so callers check before
		// using it.
		return (FBReaderApp) FBReaderApp.Instance();
	}

	@Before
	public void setUp() {
		TestApp.reset();
	}

	/** The reader's statics outlive a test: font size, colours, popups, search pattern. */
	@After
	public void tearDown() {
		fontSize().setValue(fontSize().getDefaultValue());
		if (reader() != null) {
			reader().hideActivePopup();
			// "day" switches back to the light colour profile after a test that turned night on.
			reader().doAction("day");
			reader().TextSearchPatternOption.setValue("");
		}
	}

	/** Taps the named book on the shelf and builds the reader from the intent the shelf starts. */
	private FBReader openFromShelf(String name) {
		MainActivity shelf = TestApp.startShelf();
		GridView grid = (GridView) shelf.findViewById(R.id.bookShelf);
		// Keeps the last matching index, or -1 if the name is absent. The same value is passed as
		// both the position and the id of the click.
		int position = -1;
		for (int i = 0; i < CommonCache.allBooks.size(); ++i) {
			if (name.equals(CommonCache.allBooks.get(i).getBookname())) {
				position = i;
			}
		}
		grid.performItemClick(null, position, position);
		Intent intent = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals(FBReader.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FBReader.class, intent).setup().get();
	}

	private static String page(FBReader reader) {
		return ((TextView) reader.findViewById(R.id.main_view)).getText().toString();
	}

	@Test
	public void opensBundledBookAndReadsItsStylesheet() {
		// Standard error is captured while the book opens, and restored in finally even if opening
		// throws.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		FBReader reader;
		try {
			reader = openFromShelf("医治的心");
		} finally {
			System.setErr(err);
		}
		assertTrue(page(reader), page(reader).startsWith("第一章 清晨\n这是一本示例书"));
		// every page links ../Styles/main.css: the link action finds and reads it without a failure
		assertFalse(printed.toString(), printed.toString().contains("XHTMLTagLinkAction"));
	}

	/** A downloaded full copy on external storage; its stylesheet cannot be read, the book still opens. */
	@Test
	public void opensDownloadedBookPastAnUnreadableStylesheet() throws Exception {
		// The file sits under external storage in yanshangBook; openFromShelf later finds it in
		// CommonCache.allBooks by the book name set below.
		File file = new File(Environment.getExternalStorageDirectory(), "yanshangBook/7757.epub");
		file.getParentFile().mkdirs();
		writeEpub(file);
		CommonCache.toBeDoneBook.setInstalltype(3);
		CommonCache.toBeDoneBook.setFileUrl(file.getAbsolutePath());
		CommonCache.toBeDoneBook.setBookname("时寒冰说全本");
		CommonCache.toBeDoneBook.setEndbook("7757.epub");
		CommonCache.toBeDoneBook.setLocalUserId("0");
		CommonCache.toBeDoneBook.setServerBookId("7757");
		CommonCache.createBookForFile(ZLFile.createFileByPath(file.getAbsolutePath()));

		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		FBReader reader;
		try {
			reader = openFromShelf("时寒冰说全本");
		} finally {
			System.setErr(err);
		}
		// The page text came through the parser even though the stylesheet could not be read.
		assertEquals("序言\n经济的冷与热。", page(reader));
		// the link resolved to the archive's entry and its read failed there
		assertTrue(printed.toString(), printed.toString().contains("XHTMLTagLinkAction.doAtStart"));
		// The stylesheet path was found, so the failure came from reading the entry, not from a
		// missing file.
		assertFalse(printed.toString(), printed.toString().contains("FileNotFoundException"));
		// a full copy offers no purchase
		assertEquals(View.GONE, reader.findViewById(R.id.menu_7_buy).getVisibility());
	}

	/** An EPUB whose page links ../Styles/main.css, an entry with broken compressed data. */
	private static void writeEpub(File file) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// container.xml points to content.opf, whose one spine item is the page. The page's
		// ../Styles/main.css, taken from OEBPS/Text, resolves to OEBPS/Styles/main.css.
		put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
		put(zip, "OEBPS/content.opf", "<package><manifest><item id=\"p\" href=\"Text/p.xhtml\"/></manifest>"
				+ "<spine><itemref idref=\"p\"/></spine></package>");
		put(zip, "OEBPS/Text/p.xhtml", "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"../Styles/main.css\"/></head>"
				+ "<body><h2>序言</h2><p>经济的冷与热。</p></body></html>");
		// The broken entry is written last, so all the other entries stay readable.
		zip.putNextEntry(new ZipEntry("OEBPS/Styles/main.css"));
		// Flushing after the entry's local header makes bytes.size() the offset of the first byte
		// of its compressed data.
		zip.flush();
		int data = bytes.size();
		zip.write("p{text-indent:2em;}".getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		byte[] epub = bytes.toByteArray();
		// Only the first compressed byte of the stylesheet entry is overwritten; the header and
		// the other entries are left intact.
		epub[data] = (byte) 0xFF; // a deflate block of the reserved type
		FileOutputStream out = new FileOutputStream(file);
		out.write(epub);
		out.close();
	}

	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		// Entries are written as UTF-8 so the Chinese text survives.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	@Test
	public void settingsPopupSetsSizeBrightnessAndNight() {
		FBReader reader = openFromShelf("医治的心");
		TextView main = (TextView) reader.findViewById(R.id.main_view);
		View big = reader.findViewById(R.id.btnBig);
		// The size buttons are only shown while the settings popup is open.
		assertFalse(big.isShown());
		reader.findViewById(R.id.menu_3_config).performClick();
		assertTrue(big.isShown());
		big.performClick();
		// Big gives size 25, and the popup closes after the click.
		assertSize(main, 25);
		assertFalse(big.isShown());
		reader.findViewById(R.id.menu_3_config).performClick();
		reader.findViewById(R.id.btnSmall).performClick();
		assertSize(main, 15);
		// the step buttons stop at 15 and at 72
		reader.findViewById(R.id.menu_3_config).performClick();
		// At 15 the left step refuses with a toast. The right step then goes 15 → 20, which is a
		// step of 5.
		reader.findViewById(R.id.rdo_size_left).performClick();
		assertEquals("已达到最小字体尺寸", ShadowToast.getTextOfLatestToast());
		assertSize(main, 15);
		reader.findViewById(R.id.rdo_size_right).performClick();
		assertSize(main, 20);
		SeekBar sizeSlider = (SeekBar) reader.findViewById(R.id.sb_setting_font_size_slider);
		// Moving the slider alone changes nothing; the size is taken when tracking stops.
		sizeSlider.setProgress(72);
		shadowOf(sizeSlider).getOnSeekBarChangeListener().onStopTrackingTouch(sizeSlider);
		assertSize(main, 72);
		reader.findViewById(R.id.menu_3_config).performClick();
		reader.findViewById(R.id.rdo_size_right).performClick();
		assertEquals("已达到最大字体尺寸", ShadowToast.getTextOfLatestToast());
		assertSize(main, 72);
		// Middle resets the size to 20 from any value.
		reader.findViewById(R.id.btnMiddle).performClick();
		assertSize(main, 20);

		// brightness: the window follows the system (full) until a step or the slider sets it
		reader.findViewById(R.id.menu_3_config).performClick();
		// The brightness steps are 0.1. Right at full brightness refuses; left gives 0.9, the
		// slider at 0 gives 0.1, and left again gives 0.0. A further left step refuses with the
		// darkest-state toast.
		reader.findViewById(R.id.rdo_light_right).performClick();
		assertEquals("已达到最亮状态", ShadowToast.getTextOfLatestToast());
		reader.findViewById(R.id.rdo_light_left).performClick();
		assertEquals(0.9f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		SeekBar light = (SeekBar) reader.findViewById(R.id.bright_position_slider);
		light.setProgress(0);
		shadowOf(light).getOnSeekBarChangeListener().onStopTrackingTouch(light);
		assertEquals(0.1f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		reader.findViewById(R.id.rdo_light_left).performClick();
		assertEquals(0.0f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		reader.findViewById(R.id.rdo_light_left).performClick();
		assertEquals("已达到最暗状态", ShadowToast.getTextOfLatestToast());

		View night = reader.findViewById(R.id.dark_slipswitch);
		// The night switch toggles between the dark and light profiles, and the page background
		// follows with black or white.
		night.performClick();
		assertEquals("defaultDark", reader().getColorProfileName());
		assertEquals(0xFF000000, ((ColorDrawable) main.getBackground()).getColor());
		night.performClick();
		assertEquals("defaultLight", reader().getColorProfileName());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) main.getBackground()).getColor());
	}

	private static void assertSize(TextView main, int size) {
		// Checks both the option value and the TextView's pixel size, which is the size in sp
		// converted with the display metrics, within 0.01.
		assertEquals(size, fontSize().getValue());
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, main.getResources().getDisplayMetrics()),
				main.getTextSize(), 0.01f);
	}

	@Test
	public void searchListsMarksInRedAndJumps() {
		FBReader reader = openFromShelf("医治的心");
		reader.findViewById(R.id.menu_5_search).performClick();
		Intent searchIntent = shadowOf(TestApp.app()).getNextStartedActivity();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
		EditText box = (EditText) search.findViewById(R.id.tedit_box);
		box.setText("示例");
		// The Enter key in the box starts the search.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next frames
		ListView list = (ListView) search.findViewById(R.id.tsearch_view);
		assertEquals(2, list.getChildCount()); // the list was told of the new marks
		// Lays out the rows so their views can be read. Row 1 starts at the second match, and its
		// red span covers characters 0 to 2, the two-character pattern.
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		TextView row = (TextView) list.getChildAt(1).findViewById(R.id.bookmark_item_text);
		Spanned text = (Spanned) row.getText();
		assertTrue(text.toString(), text.toString().startsWith("示例正文"));
		ForegroundColorSpan[] red = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, red.length);
		assertEquals(0xFFFF0000, red[0].getForegroundColor());
		assertEquals(0, text.getSpanStart(red[0]));
		assertEquals(2, text.getSpanEnd(red[0]));

		// Tapping a result starts FBReader again, and the new reader shows the page that begins at
		// that match.
		shadowOf(list).performItemClick(1);
		Intent back = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals(FBReader.class.getName(), back.getComponent().getClassName());
		FBReader again = Robolectric.buildActivity(FBReader.class, back).setup().get();
		assertTrue(page(again), page(again).startsWith("示例正文"));

		// the search key's popup lists the same marks; a tap hides it and jumps
		again.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		ListView popup = (ListView) again.findViewById(R.id.nsearch_view);
		assertTrue(popup.isShown());
		shadowOf(popup).populateItems();
		assertEquals(2, popup.getChildCount());
		Spanned first = (Spanned) ((TextView) popup.getChildAt(0).findViewById(R.id.bookmark_item_text)).getText();
		assertEquals(1, first.getSpans(0, first.length(), ForegroundColorSpan.class).length);
		// Tapping row 0 hides the popup and jumps to the first mark, whose page starts with the
		// opening sentence.
		shadowOf(popup).performItemClick(0);
		assertFalse(popup.isShown());
		assertTrue(page(again), page(again).startsWith("这是一本示例书"));
	}

	/** Marks left by a search that stored no pattern are listed without highlight. */
	@Test
	public void searchListsMarksWithoutStoredPattern() {
		FBReader reader = openFromShelf("医治的心");
		// The search is called directly on the text view, which leaves marks but none of the
		// searched pattern stored.
		reader().getTextView().search("示例", true, false, false, false);
		reader.findViewById(R.id.menu_5_search).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				shadowOf(TestApp.app()).getNextStartedActivity()).setup().get();
		ListView list = (ListView) search.findViewById(R.id.tsearch_view);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		reader.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		ListView popup = (ListView) reader.findViewById(R.id.nsearch_view);
		shadowOf(popup).populateItems();
		// Without the pattern, row 1 still lists the text of the second mark.
		TextView row = (TextView) popup.getChildAt(1).findViewById(R.id.bookmark_item_text);
		assertTrue(row.getText().toString(), row.getText().toString().startsWith("示例正文"));
	}

	@Test
	public void scrawlDrawsOnThePage() {
		FBReader reader = openFromShelf("医治的心");
		reader.findViewById(R.id.menu_1_fun).performClick();
		Intent intent = shadowOf(TestApp.app()).getNextStartedActivity();
		// The current page goes to the scrawl screen as a Bitmap extra named "imgElement"; the
		// test canvas is made the same size.
		Bitmap page = intent.getParcelableExtra("imgElement");
		ScrawlView scrawl = Robolectric.buildActivity(ScrawlView.class, intent).setup().get();
		View paper = ((LinearLayout) scrawl.findViewById(R.id.ll_container)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Down at (10,10), move to (50,60), up at (90,100).
		paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 60, 0));
		paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 100, 0));
		// what the page view shows: the page bitmap, then the stroke through the dragged points
		Canvas canvas = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
		paper.draw(canvas);
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		// The canvas description mentions a bitmap, so the page bitmap was drawn first.
		assertTrue(drawn.getDescription(), drawn.getDescription().contains("Bitmap"));
		RectF stroke = new RectF();
		drawn.getDrawnPath(0).computeBounds(stroke, true);
		// The first drawn path spans only the down and move points, from (10,10) to (50,60); the
		// up point is not part of its bounds.
		assertEquals(new RectF(10, 10, 50, 60), stroke);
	}

	@Test
	public void buyOpensForTrialCopy() {
		FBReader reader = openFromShelf("医治的心");
		View buy = reader.findViewById(R.id.menu_7_buy);
		// The bundled book is a trial copy, so the buy entry is shown, while the full copy in the
		// earlier test hides it.
		assertEquals(View.VISIBLE, buy.getVisibility());
		buy.performClick();
		Intent intent = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals(ToBuyActivity.class.getName(), intent.getComponent().getClassName());
		ToBuyActivity shop = Robolectric.buildActivity(ToBuyActivity.class, intent).setup().get();
		WebView web = (WebView) shop.findViewById(R.id.webView);
		// The shop page is loaded with this book's id as a query parameter followed by more
		// parameters.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("id=5477&"));
	}
}
