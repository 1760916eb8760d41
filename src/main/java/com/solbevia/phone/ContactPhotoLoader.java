/*
 * Puts contact photos into image views without blocking the UI thread. loadPhoto records which
 * photo each view wants, and loadPending hands each missing id once to a worker thread. The
 * decoded bitmap comes back through the main handler into the cache, and from there loadPending
 * fills every view still waiting for that id. pause and resume gate both new loads and the filling
 * of views, and stop ends the worker for good.
 */
package com.solbevia.phone;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads contact photos (the data15 blob of a ContactsContract.Data row) on a worker thread and
 * keeps them in a cache. Views, the cache and the request set are touched on the UI thread only;
 * the worker only queries and decodes.
 */
public class ContactPhotoLoader {

	private final Context mContext;
	private final int mDefaultResourceId;

	/** Photo id to its bitmap; null for a row without a photo. */
	private final HashMap<Long, Bitmap> mCache = new HashMap<Long, Bitmap>();
	/** Views still waiting for a photo, with the photo id each one wants now. */
	private final HashMap<ImageView, Long> mPending = new HashMap<ImageView, Long>();
	/** Photo ids handed to the worker and not yet back. */
	private final HashSet<Long> mRequested = new HashSet<Long>();

	private final HandlerThread mLoaderThread;
	private final Handler mLoaderHandler;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by pause and stop; while it is true, finished loads still go into the cache, but no view
	 * is filled and nothing new is queued.
	 */
	private boolean mPaused = false;

	public ContactPhotoLoader(Context context, int defaultResourceId) {
		mContext = context.getApplicationContext();
		mDefaultResourceId = defaultResourceId;
		mLoaderThread = new HandlerThread("ContactPhotoLoader");
		mLoaderThread.start();
		mLoaderHandler = new Handler(mLoaderThread.getLooper());
	}

	/**
	 * Shows the default picture at once, or the cached photo, and for a photo id other than 0
	 * loads the photo in the background.
	 */
	public void loadPhoto(ImageView view, long photoId) {
		// A recycled view first drops the id it asked for before, so a photo that arrives late for
		// that id no longer lands in it.
		mPending.remove(view);
		// Uses containsKey rather than get, so a cached null (a row without a photo) counts as
		// known and is not queried again.
		if (photoId != 0 && mCache.containsKey(photoId)) {
			setPhoto(view, mCache.get(photoId));
			return;
		}
		view.setImageResource(mDefaultResourceId);
		// Photo id 0 means no photo: the view keeps the default picture and nothing is loaded.
		if (photoId != 0) {
			mPending.put(view, photoId);
			if (!mPaused) {
				loadPending();
			}
		}
	}

	/** No new loads start and no loaded photo is shown until resume. */
	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		loadPending();
	}

	/** Ends the worker and drops the cache. */
	public void stop() {
		mPaused = true;
		mLoaderThread.quit();
		mMainHandler.removeCallbacksAndMessages(null);
		mPending.clear();
		mRequested.clear();
		mCache.clear();
	}

	private void setPhoto(ImageView view, Bitmap photo) {
		if (photo != null) {
			view.setImageBitmap(photo);
		} else {
			view.setImageResource(mDefaultResourceId);
		}
	}

	private void loadPending() {
		Iterator<Map.Entry<ImageView, Long>> it = mPending.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ImageView, Long> entry = it.next();
			final Long photoId = entry.getValue();
			if (mCache.containsKey(photoId)) {
				setPhoto(entry.getKey(), mCache.get(photoId));
				it.remove();
			} else if (mRequested.add(photoId)) {
				mLoaderHandler.post(new Runnable() {
					@Override
					public void run() {
						final Bitmap photo = queryPhoto(photoId);
						// Goes back to the main thread before the maps are touched, since they
						// belong to the UI thread.
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								mRequested.remove(photoId);
								mCache.put(photoId, photo);
								if (!mPaused) {
									// This pass fills every view that was waiting for the id just
									// cached and removes those views from mPending.
									loadPending();
								}
							}
						});
					}
				});
			}
		}
	}

	// runs on the worker thread
	private Bitmap queryPhoto(Long photoId) {
		byte[] data = null;
		Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] {"_id", "data15"}, "_id = ?", new String[] {String.valueOf(photoId)}, null);
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					data = cursor.getBlob(1);
				}
			} finally {
				cursor.close();
			}
		}
		// A missing row, an empty cursor or bytes that do not decode all give null, which shows as
		// the default picture.
		return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, null) : null;
	}
}
