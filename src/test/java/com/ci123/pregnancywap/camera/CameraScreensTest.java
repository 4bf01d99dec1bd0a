/*
 * Exercises the local album screen against real JPEG files in /sdcard/mama_vip, and the edit
 * dialog's result for OK and for cancel. The album test creates the folder only if it is missing,
 * writes three files in shuffled order, and clears them again in a finally block.
 */
package com.ci123.pregnancywap.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.ci123.pregnancywap.AppTestBase;
import com.ci123.pregnancywap.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** The local album (/sdcard/mama_vip, made here and removed again) and the edit dialog. */
public class CameraScreensTest extends AppTestBase {

	@Test
	public void albumPagesNewestFirstAndDeletesTheShownPhoto() throws Exception {
		File folder = new File("/sdcard/mama_vip");
		// mkdirs returns false when the folder already exists; the cleanup uses this to decide
		// whether to remove the folder.
		boolean made = folder.mkdirs();
		try {
			// Written out of order, so the album's ordering cannot come from creation order.
			for (String name : new String[] { "20261201.jpg", "20261203.jpg", "20261202.jpg" }) {
				FileOutputStream out = new FileOutputStream(new File(folder, name));
				Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
			}
			LocalAlbumView album = launch(LocalAlbumView.class);
			ViewPager pager = (ViewPager) album.findViewById(R.id.viewpager);
			assertEquals("1/3", ((TextView) album.findViewById(R.id.num)).getText().toString());
			assertEquals(3, pager.getAdapter().getCount());
			// allFiles is indexed from its end: page 0 of 3 reads index 2, the highest-numbered
			// name, so the pager shows newest first.
			assertEquals("20261203.jpg", album.allFiles[album.allFiles.length - 1 - pager.getCurrentItem()]);

			// Deleting removes the shown file from disk, shrinks the adapter from 3 to 2, and
			// shows the next newest on the first page.
			album.findViewById(R.id.del).performClick();
			assertFalse(new File(folder, "20261203.jpg").exists());
			assertEquals(2, pager.getAdapter().getCount());
			assertEquals("1/2", ((TextView) album.findViewById(R.id.num)).getText().toString());
			assertEquals("20261202.jpg", album.allFiles[album.allFiles.length - 1 - pager.getCurrentItem()]);
		} finally {
			for (File f : folder.listFiles()) {
				f.delete();
			}
			// Only a folder this test created is removed.
			if (made) {
				folder.delete();
			}
		}
	}

	@Test
	public void editDialogReturnsTheEditedValueOnlyOnOk() {
		EditDialog dialog = launch(EditDialog.class, "tag", "nickname", "value", "小雨");
		assertEquals("小雨", ((EditText) dialog.findViewById(R.id.edit)).getText().toString());
		((EditText) dialog.findViewById(R.id.edit)).setText("小雨妈妈");
		dialog.findViewById(R.id.btn_ok).performClick();
		assertTrue(dialog.isFinishing());
		// OK finishes with result code 1 and returns the tag and the edited value; cancel returns
		// RESULT_CANCELED.
		assertEquals(1, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		assertEquals("nickname", result.getStringExtra("tag"));
		assertEquals("小雨妈妈", result.getStringExtra("value"));

		dialog = launch(EditDialog.class, "tag", "nickname", "value", "小雨");
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
	}
}
