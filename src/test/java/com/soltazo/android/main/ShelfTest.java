/*
 * Robolectric tests of the shelf's screens and the list rules beneath them: boot into a shelf of
 * the two bundled books, search, the category screen, edit-and-delete, and the filtering in
 * CommonCache.loadBooks and Library.removeBook. The shelf's state lives in static CommonCache
 * lists: allBooks holds what the grid shows and in what order, selectBooks holds the edit
 * selection, and bookTypes holds the categories. The helpers grid, cell and tap therefore address
 * books by their index in allBooks. Each test starts from TestApp.reset().
 */
package com.soltazo.android.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.soltazo.android.cache.CommonCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Library;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shelf: start with the bundled books, search, categories, edit; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

	@Before
	public void setUp() {
		// Static CommonCache lists would otherwise carry one test's books into the next.
		TestApp.reset();
	}

	@Test
	public void startCopiesCoversOpensShelfAndHandsTrialBookToReader() throws Exception {
		// setup() runs the boot activity through create, start and resume; the folders and cover
		// files checked below must exist by then.
		BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
		File sd = Environment.getExternalStorageDirectory();
		for (String dir : new String[] { "yanshangBookTry/cover", "yanshangBook", "yanshangBookList" }) {
			assertTrue(dir, new File(sd, dir).isDirectory());
		}
		// The bundled covers must land in yanshangBook/cache byte for byte equal to the assets,
		// under the file names given here.
		assertArrayEquals(asset("shb_zx.png"), Files.readAllBytes(new File(sd, "yanshangBook/cache/20110908050507757.jpg").toPath()));
		assertArrayEquals(asset("cover_yzdx.png"), Files.readAllBytes(new File(sd, "yanshangBook/cache/20110908050505477.jpg").toPath()));

		// The boot timer fires after 5 seconds.
		Intent next = null;
		// Polls for up to 10 seconds of real time, idling the main looper every 100 ms so the boot
		// timer's posted work can run; the loop ends at the first started activity.
		for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			TestApp.idle();
			next = shadowOf(boot).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The boot screen finishes itself after starting the shelf.
		assertTrue(boot.isFinishing());

		MainActivity shelf = TestApp.startShelf(next);
		// The bundled books come in this order with these two types.
		assertEquals(Arrays.asList("医治的心", "时寒冰说"), names(CommonCache.allBooks));
		assertEquals(Arrays.asList("心理学", "经济金融"), CommonCache.bookTypes);
		// Each cell's cover is drawn from the drawable resource matching its book, in allBooks
		// order.
		assertEquals(R.drawable.cover_yzdx, shadowOf(cell(shelf, 0).findViewById(R.id.imageView1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.shb_zx, shadowOf(cell(shelf, 1).findViewById(R.id.imageView1).getBackground()).getCreatedFromResId());

		// Set true beforehand so the test can see that opening a book resets it.
		CommonCache.isEndBook = true;
		tap(shelf, 0);
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		assertEquals(FBReader.class.getName(), reader.getComponent().getClassName());
		// A bundled book opens by a relative path instead of a file on external storage.
		assertEquals("data/help/yzdx.epub", reader.getStringExtra("BookPath"));
		assertEquals("医治的心", reader.getStringExtra("BookName"));
		assertEquals("5477", reader.getStringExtra("ServerBookId"));
		assertFalse(CommonCache.isEndBook);
	}

	@Test
	public void searchBoxFindsByNameAndBlankRestoresAll() {
		MainActivity shelf = TestApp.startShelf();
		// The top shelf button reveals the search bar.
		shelf.findViewById(R.id.menu_top_bookshelf).performClick();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.rl_main_low).getVisibility());
		EditText box = (EditText) shelf.findViewById(R.id.et_main_sousuo);

		box.setText("寒冰");
		// The IME search action runs the search; here "寒冰" matches only 时寒冰说.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestApp.idle();
		assertEquals(Arrays.asList("时寒冰说"), names(CommonCache.allBooks));
		// For one matching book the grid adapter reports 1 + 5, so the adapter count is not the
		// number of books.
		assertEquals(1 + 5, grid(shelf).getAdapter().getCount());

		// A blank query of spaces followed by Enter restores both books.
		box.setText("  ");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestApp.idle();
		assertEquals(2, CommonCache.allBooks.size());

		box.setText("医治");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// This search is checked without idling, so the Enter key filters allBooks at once.
		assertEquals(Arrays.asList("医治的心"), names(CommonCache.allBooks));
	}

	@Test
	public void categoryScreenListsTypesAndTapFiltersShelf() {
		MainActivity shelf = TestApp.startShelf();
		MainCateActivity cate = Robolectric.buildActivity(MainCateActivity.class,
				new Intent(shelf, MainCateActivity.class)).setup().get();
		ListView list = (ListView) cate.findViewById(R.id.setting_list);
		// The list holds 全部 plus the two bundled types, so its size is the type count plus one.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("全部", text(list, 0));
		assertEquals("经济金融", text(list, 2));

		// Picking 经济金融 reopens the shelf, which then shows only books of that type.
		list.performItemClick(null, 2, 2);
		TestApp.idle();
		Intent back = shadowOf(cate).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		MainActivity filtered = TestApp.startShelf(back);
		assertEquals(Arrays.asList("时寒冰说"), names(CommonCache.allBooks));
		assertEquals(1 + 5, grid(filtered).getAdapter().getCount());

		// Back on the filtered shelf returns to the category screen.
		filtered.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainCateActivity.class.getName(),
				shadowOf(filtered).getNextStartedActivity().getComponent().getClassName());

		// Picking 全部 at position 0 restores both books without a trip through the shelf.
		list.performItemClick(null, 0, 0);
		assertEquals(2, CommonCache.allBooks.size());
	}

	@Test
	public void editSelectsAllClearsAndDeletesRecordsAndDownloadedFiles() throws Exception {
		// An empty file in yanshangBookTry stands for a downloaded book; its record is marked
		// downloaded (install type 3) and points at it.
		File file = new File(Environment.getExternalStorageDirectory(), "yanshangBookTry/d.epub");
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		Book downloaded = book("下载的书", "0", "管理");
		downloaded.setFileUrl(file.getPath());
		downloaded.setInstalltype(3);
		downloaded.save();
		book("另一本", "0", "管理").save();

		MainActivity shelf = TestApp.startShelf();
		// Two bundled books plus the two saved here, both owned by the local user "0".
		assertEquals(4, CommonCache.allBooks.size());
		assertEquals(View.GONE, shelf.findViewById(R.id.menu_operation).getVisibility());
		// The modify button reveals the operation menu.
		shelf.findViewById(R.id.menu_botton_modify).performClick();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.menu_operation).getVisibility());
		// Delete with nothing selected only shows a toast.
		shelf.findViewById(R.id.menu_oper_del_btn).performClick();
		assertEquals("请选择您要删除的图书", ShadowToast.getTextOfLatestToast());

		// In edit mode a tap selects the book and marks its cell instead of opening the reader.
		tap(shelf, 2);
		assertEquals(1, CommonCache.selectBooks.size());
		assertEquals(View.VISIBLE, cell(shelf, 2).findViewById(R.id.sel_flag).getVisibility());
		assertEquals(View.INVISIBLE, cell(shelf, 0).findViewById(R.id.sel_flag).getVisibility());
		assertNull(shadowOf(shelf).getNextStartedActivity());

		View selectAll = shelf.findViewById(R.id.menu_oper_selall_btn);
		// Select-all toggles: the first click selects all 4 books and the second clears the
		// selection.
		selectAll.performClick();
		assertEquals(4, CommonCache.selectBooks.size());
		selectAll.performClick();
		assertEquals(0, CommonCache.selectBooks.size());

		tap(shelf, 0);
		// Afterwards only 另一本 and 时寒冰说 remain, so positions 0 and 2 held 医治的心 and 下载的书.
		tap(shelf, 2);
		shelf.findViewById(R.id.menu_oper_del_btn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定删除所选的2本书吗?", shadowOf(confirm).getMessage().toString());
		// The neutral button is the one that confirms the deletion.
		confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestApp.idle();
		assertEquals(Arrays.asList("另一本", "时寒冰说"), names(CommonCache.allBooks));
		assertEquals(2, CommonCache.loadBooks().size());
		// Deleting a downloaded book removes its record from the database and its file from
		// storage.
		assertFalse(file.exists());

		// The deleted books leave the selection: nothing is marked, and select-all marks the rest.
		ShadowToast.reset();
		shelf.findViewById(R.id.menu_oper_del_btn).performClick();
		assertEquals("请选择您要删除的图书", ShadowToast.getTextOfLatestToast());
		selectAll.performClick();
		// Select-all now marks exactly the books left in allBooks.
		assertEquals(CommonCache.allBooks, CommonCache.selectBooks);
	}

	@Test
	public void loadBooksKeepsLocalAndLoggedInUsersBooksInOrder() throws Exception {
		book("甲", "0", "A").save();
		book("乙", "u1", "B").save();
		book("丙", "u2", "C").save();
		book("丁", "0", "A").save();

		// With no one logged in only books owned by "0" load, in the order they were saved, and
		// bookTypes lists each type once.
		assertEquals(Arrays.asList("甲", "丁"), names(CommonCache.loadBooks()));
		assertEquals(Arrays.asList("A"), CommonCache.bookTypes);

		// Logs in as u1; the result shows the fourth argument is the id that a book's LocalUserId
		// is matched against.
		CommonCache.curUserInfo.settingOnline(TestApp.app(), "u", "p", "u1", "", false);
		// u1's book joins the local ones in save order, and u2's stays hidden.
		assertEquals(Arrays.asList("甲", "乙", "丁"), names(CommonCache.loadBooks()));
		assertEquals(Arrays.asList("A", "B"), CommonCache.bookTypes);
		assertEquals(Arrays.asList("乙"), names(CommonCache.SearchByBookType("B")));
		// The type 全部 returns every loaded book.
		assertEquals(3, CommonCache.SearchByBookType("全部").size());
	}

	@Test
	public void removeBookAlwaysDropsRecordAndDeletesFileOnlyForDiskModes() throws Exception {
		// Case by case: mode 0 keeps b0.epub, while REMOVE_FROM_DISK and
		// REMOVE_FROM_LIBRARY_AND_DISK delete b1.epub and b2.epub; the record goes in all three.
		int[] modes = { 0, Library.REMOVE_FROM_DISK, Library.REMOVE_FROM_LIBRARY_AND_DISK };
		boolean[] fileKept = { true, false, false };
		for (int i = 0; i < modes.length; i++) {
			File file = new File(Environment.getExternalStorageDirectory(), "b" + i + ".epub");
			new FileOutputStream(file).close();
			Book book = book("书" + i, "0", "");
			book.setFileUrl(file.getPath());
			book.save();
			Library.Instance().removeBook(book, modes[i]);
			assertEquals("mode " + modes[i], 0, CommonCache.loadBooks().size());
			assertEquals("mode " + modes[i], fileKept[i], file.exists());
		}
	}

	/**
	 * Returns an unsaved book; the caller sets more fields if needed and saves it.
	 */
	private static Book book(String name, String user, String type) {
		Book book = new Book();
		book.setBookname(name);
		book.setLocalUserId(user);
		book.setType(type);
		return book;
	}

	private static GridView grid(MainActivity shelf) {
		return (GridView) shelf.findViewById(R.id.bookShelf);
	}

	private static View cell(MainActivity shelf, int position) {
		GridView grid = grid(shelf);
		// Builds a fresh cell from the adapter, so it reflects the current selection and covers
		// rather than a view held in the grid.
		return grid.getAdapter().getView(position, null, grid);
	}

	private static void tap(MainActivity shelf, int position) {
		// The position doubles as the row id, and idle() runs any work the click posts.
		grid(shelf).performItemClick(null, position, position);
		TestApp.idle();
	}

	@SuppressWarnings("unchecked")
	private static String text(ListView list, int position) {
		// Each category row is a map whose "text" key holds the label.
		return ((java.util.Map<String, String>) list.getAdapter().getItem(position)).get("text");
	}

	private static List<String> names(List<Book> books) {
		List<String> names = new ArrayList<String>();
		for (Book book : books) {
			names.add(book.getBookname());
		}
		return names;
	}

	private static byte[] asset(String name) throws Exception {
		// Reads an asset's bytes to compare with the copy boot writes to storage.
		InputStream in = TestApp.app().getAssets().open(name);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
