package com.ixvolor.gpslogger.io;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.Preferences;
import com.ixvolor.gpslogger.tasks.ProgressableAsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Utility methods for I/O, mostly related to protected storage and/or
 * singleton access.
 */
public abstract class IOUtils {
	protected static final String LOG_TAG = "io.IOUtils";

	/**
	 * Once initialized, give you access to the currently chosen storage
	 */
	public static IOUtilsPreApi30 getInstance() {
		return inst;
	}

	/**
	 * Give you a IOUtils-Instance and clean also temp dir
	 */
	public static IOUtilsPreApi30 initInstance(Context ctx, Preferences pref) {
		// Only the first call creates the instance and starts temp-file cleanup; later calls
		// ignore ctx and pref until clearInstance() is called.
		if (inst == null) {
			inst = IOUtilsPreApi30.createInstance(ctx, pref);
			inst.cleanOldIOTempFiles(ctx);
		}
		return inst;
	}

	private static IOUtilsPreApi30 inst;

	public static void clearInstance() {
		inst = null;
	}

	/* ======================================================== */

	protected final Context _context;
	protected final Preferences _pref;
	protected static String _downloadFilePath,
	_appExternalFileRoot, _appExternalMediaRoot, _appInternalFileRoot;
	protected StoreCollector storages;

	public IOUtils(Context ctx, Preferences pref) {
		_context = ctx;
		_pref = pref;
	}

	/**
	 * Return a filehandle for the given filename on the ROOT of the
	 * MapDataRoot.
	 */
	public File getFileInMapDataRootDir(String name) {
		return new File(getMapRootDir(), name);
	}

	/**
	 * Return true, if the given filename exists on the ROOT of the PathRoot.
	 */
	public boolean existPath(String name) {
		File f = new File(getPathRootDir(), name);
		return f.exists();
	}

	/**
	 * Return a filehandle for the given filename on the ROOT of the PathRoot.
	 */
	public File getExistingPathFile(String name) {
		return new File(getPathRootDir(), name);
	}

	/**
	 * Return a filehandle for the given filename, searched in the path roots.
	 * 
	 * @param name
	 *            name of the file we want to read
	 * @param altExportName
	 *            alternative name, if name not found (may be null)
	 * @param extension
	 *            extension, which should be used for search
	 * @return null, if not found, otherwise file handle of found file
	 */
	public File getPathFile(String name, String altExportName, String extension) {
		// With no alternative name and no extension, name is looked up as given; otherwise
		// name+extension is tried first, then altExportName+extension.
		if (altExportName == null && extension == null)
			return getPathFileInt(name);

		File f = getPathFileInt(name + extension);
		if (f == null)
			f = getPathFileInt(altExportName + extension);

		return f;
	}

	// ********************************************************************
	// ****** CREATE

	/**
	 * Return a file for the given name on the internal storage.
	 */
	public abstract File forcePathFileOnInternalStorage(String filenameAlternative,
			String exportPathNameMayNull, String extension);

	/**
	 * Look up a file (name with extension) in the path roots, may return null.
	 */
	protected abstract File getPathFileInt(String filenameAlternative);

	/**
	 * return a FileOrResaon object, which either contains a handle to a new
	 * created (empty) file, or the reason why it couldn't be created. Always a
	 * full file (no path) must be given (detault path will be the relative
	 * storage/path location)
	 */
	public abstract FileOrResaon createPathFile(String fileNameWithExtension,
			boolean vfat, boolean overwrite);

	/**
	 * Create a path file using the default ".gpl" extension.
	 */
	public File createPathFile(String filenameAlternative,
			String filenameAlternativeAPI30, boolean append) {
		return createPathFileWithFallback(filenameAlternative,
				filenameAlternativeAPI30, ".gpl", append);
	}

	/**
	 * Create a path file with the given extension (append mode).
	 */
	public File createPathFile(String filenameAlternative,
			String filenameAlternativeAPI30, String extension) {
		return createPathFileWithFallback(filenameAlternative,
				filenameAlternativeAPI30, extension, true);
	}

	/**
	 * Create a path file with the given extension.
	 */
	public File createPathFile(String filenameAlternative,
			String filenameAlternativeAPI30, String extension, boolean append) {
		return createPathFileWithFallback(filenameAlternative,
				filenameAlternativeAPI30, extension, append);
	}

	protected abstract File createPathFileWithFallback(
			String filenameAlternative, String filenameAlternativeAPI30,
			String extension, boolean append);

	/**
	 * Delete an existing file and create it again; returns an output stream to
	 * the new file or null, if it couldn't be created.
	 */
	protected static OutputStream createFileAndReturnFOS(File f)
			throws IOException {
		try {
			// A failed delete is swallowed; createNewFile then returns false for the still
			// existing file, and the method returns null.
			if (f.exists()) {
				deleteFile(f);
			}
		} catch (Throwable t) {
		}

		if (isSDK30Build()
				&& Build.VERSION.SDK_INT >= 30)
			return createFileAndReturnFOSApi30(f);

		if (f.createNewFile())
			return getFOS(f);

		return null;
	}

	/**
	 * Only reached when isSDK30Build() is true and the device runs API 30 or later. Root paths are
	 * lowercased and cached in static fields on first use, so later calls compare against the
	 * first active storage seen.
	 */
	private static OutputStream createFileAndReturnFOSApi30(File f)
			throws IOException {
		if (_downloadFilePath == null) {
			_downloadFilePath = Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
					.toLowerCase();
		}

		// The external and internal roots are resolved only once an instance exists; until then
		// they stay null and their branches below are skipped.
		if (_appExternalFileRoot == null && IOUtils.getInstance() != null) {
			StoreObj so = IOUtils.getInstance().getActiveExternalStorage();
			if (so != null) {
				if (so.isSimplified) {
					if (so.mediaRoot != null)
						_appExternalMediaRoot = so.mediaRoot.getAbsolutePath()
								.toLowerCase();
					_appExternalFileRoot = so.fileRoot.getAbsolutePath()
							.toLowerCase();
				} else {
					_appExternalFileRoot = so.root.getAbsolutePath()
							.toLowerCase();
				}
			}
		}

		if (_appInternalFileRoot == null && IOUtils.getInstance() != null) {
			StoreObj so = IOUtils.getInstance().getActiveStorage();
			if (so != null) {
				_appInternalFileRoot = so.root.getAbsolutePath().toLowerCase();
			}
		}

		String parentWithSlash = f.getParentFile().getAbsolutePath()
				.toLowerCase();

		// Checks run in a fixed order: Downloads, external media root, external file root,
		// internal root. A parent matching none of them throws IOException.
		if (_downloadFilePath != null
				&& parentWithSlash.startsWith(_downloadFilePath)) {
			// The remainder of the lowercased parent path keeps its leading slash, e.g. parent
			// ".../download/tracks" gives restPath "/tracks" and RELATIVE_PATH "Download/tracks/".
			String restPath = parentWithSlash.substring(_downloadFilePath
					.length());

			ContentResolver resolver = BaseApp.getAppContext()
					.getContentResolver();
			ContentValues cv = new ContentValues();

			cv.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
			cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
					Environment.DIRECTORY_DOWNLOADS + restPath + "/");

			// Files under Downloads are created through MediaStore instead of File, so the
			// returned stream is not a FileOutputStream.
			return resolver.openOutputStream(resolver.insert(
					MediaStore.Files.getContentUri("external"), cv));
		}

		if (_appExternalMediaRoot != null
				&& parentWithSlash.startsWith(_appExternalMediaRoot)) {
			if (f.createNewFile())
				return getFOS(f);

			return null;
		}

		if (_appExternalFileRoot != null
				&& parentWithSlash.startsWith(_appExternalFileRoot)) {
			if (f.createNewFile())
				return getFOS(f);

			return null;
		}

		if (_appInternalFileRoot != null
				&& parentWithSlash.startsWith(_appInternalFileRoot)) {
			if (f.createNewFile())
				return getFOS(f);

			return null;
		}

		// ERROR Invalid file-location!
		throw new IOException("");
	}

	// ********************************************************************
	// ****** READ / WRITE

	/**
	 * Open an output stream (overwrite) after ensuring access
	 */
	public static FileOutputStream getFOS(File f) throws IOException {
		ensureAccess(f);
		FileOutputStream result = new FileOutputStream(f, false);
		return result;
	}

	/**
	 * Open an output stream after ensuring access
	 */
	public static FileOutputStream getFOS(File f, boolean append)
			throws IOException {
		ensureAccess(f);
		FileOutputStream result = new FileOutputStream(f, append);
		return result;
	}

	/**
	 * Open an input stream after ensuring access
	 */
	public static FileInputStream getFIS(File f) throws IOException {
		ensureAccess(f);
		FileInputStream result = new FileInputStream(f);
		return result;
	}

	/**
	 * Delete a file after ensuring access
	 */
	public static boolean deleteFile(File f) {
		ensureAccess(f);
		boolean result;
		result = f.delete();
		return result;
	}

	/**
	 * Read file into destination (file)
	 * 
	 * @param destFile
	 *            must be writable
	 */
	public static void copy(InputStream in, File destFile) {
		OutputStream out = null;
		// 256 KiB (262,144 bytes) per read.
		final int kByte = 1024 * 256;
		try {
			if (!destFile.exists()) {
				ensurePrivateDirExists(destFile.getParentFile());
			}
			// destFile is deleted and recreated, so existing content is replaced. Errors are
			// logged, not thrown; the input stream is left open for the caller.
			out = createFileAndReturnFOS(destFile);
			if (out != null) {
				byte[] buf = new byte[kByte];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "", e);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * call options: copy(in, out) copy(in, new FileOutputStream(new File(x)))
	 * 
	 * @param in
	 *            where to read from
	 * @param out
	 *            where to copy to
	 */
	public static void copy(InputStream in, OutputStream out) {
		final int kByte = 1024 * 256;
		try {
			byte[] buf = new byte[kByte];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "", e);
		} finally {
			// The output stream is always closed here, even on error; the input stream is not.
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Read file into destination (file)
	 * 
	 * @param destFile
	 *            must be writable
	 */
	public static void copy(String sourceUrl, File destFile) {
		DataInputStream is;
		try {
			is = null;
			// Content URIs go through the ContentResolver; anything else is treated as a file
			// path, and unreadable or missing files copy nothing.
			if (sourceUrl.toLowerCase(Locale.US).startsWith("content:")) {
				ContentResolver resolver = BaseApp.getAppContext()
						.getContentResolver();
				Uri uri = Uri.parse(sourceUrl);
				InputStream in = resolver.openInputStream(uri);
				is = new DataInputStream(in);
			} else {
				File source = new File(sourceUrl);
				if (source != null && source.exists() && source.canRead()) {
					InputStream in = getFIS(source);
					is = new DataInputStream(in);
				}
			}

			if (is != null) {
				copy(is, destFile);
				is.close();
			}
		} catch (IOException e) {
			Log.d(LOG_TAG, "" + e.getMessage());
		}
	}

	/**
	 * Copy file into destination (file)
	 * 
	 * @param destFile
	 *            must be writable
	 */
	public static void copy(File source, File destFile) {
		InputStream in = null;
		try {
			if (source.exists() && source.canRead()) {
				in = getFIS(source);
				copy(in, destFile);
			} else {
				Log.d(LOG_TAG, "******** > " + source.toString()
						+ " < ********* NOT READABLE!");
			}

		} catch (IOException e) {
			Log.d(LOG_TAG, "", e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Move directories from source into destination (directory)
	 * 
	 * @param destDir
	 *            must be writable
	 */
	public static void moveDir(File sourceDir, File destDir) {
		moveDir(sourceDir, destDir, null);
	}

	/**
	 * Move directories from source into destination (directory)
	 * 
	 * @param destDir
	 *            must be writable
	 */
	protected static void moveDir(File sourceDir, File destDir,
			ProgressableAsyncTask<Void, String, Boolean> task) {
		File[] files = sourceDir.listFiles();
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.isDirectory()) {
					moveDir(file, new File(destDir, file.getName()), task);
				} else {
					moveFile(file, new File(destDir, file.getName()), task);
				}
			}
		}
		try {
			// The source directory is removed only when it has been emptied and the destination
			// holds as many entries as the source had before moving.
			if (destDir.getParentFile().canWrite()
					&& ((destDir.list() == null && (files == null || files.length == 0)) || destDir
							.list().length == files.length)
					&& (sourceDir.list() == null || sourceDir.list().length == 0)) {
				deleteFile(sourceDir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Move file into destination (file)
	 * 
	 * @param destFile
	 *            must be writable
	 */
	protected static void moveFile(File source, File destFile) {
		moveFile(source, destFile, null);
	}

	/**
	 * Move file into destination (file)
	 * 
	 * @param destFileParam
	 *            must be writable
	 */
	protected static void moveFile(File source,
			File destFileParam,
			ProgressableAsyncTask<Void, String, Boolean> task) {
		InputStream in = null;
		OutputStream out = null;
		try {
			if (destFileParam.exists()) {
				// An existing destination is kept, and the source left alone, when it is longer
				// than the source or cannot be deleted; otherwise it is deleted and rewritten.
				if (destFileParam.length() > source.length()
						|| (destFileParam.canWrite() && destFileParam.delete()) == false) {
					Log.w(LOG_TAG, "file will not be copied '" + source + "'");
					return;
				}
			} else {
				File parent = destFileParam.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
					ensurePrivateDirExists(parent);
				}
			}
			// Progress is published once with the plain name before copying starts.
			if (destFileParam != null) {
				long fileSize = source.length();
				if (task != null) {
					task.callPublishProgress(destFileParam.getName());
				}
				destFileParam.createNewFile();
				ensureAccess(destFileParam);
				// Empty sources are never copied, so they are also never deleted by the length
				// check in finally.
				if (!destFileParam.exists()
						|| !destFileParam.canWrite() || source.length() == 0) {
					Log.d(LOG_TAG, "file '" + source + "' skipped");
					return;
				}
				in = getFIS(source);
				out = getFOS(destFileParam);
				final int buffSize = 256 * 1024;
				byte[] buf = new byte[buffSize];
				int len, percent, lastPercent = -1;
				long pos = 0;
				long lastPublish = 0;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
					// progress only for files larger than 1 MB, at most once a second
					if (task != null && fileSize > 1024 * 1024) {
						pos += len;
						long now = System.currentTimeMillis();
						if (now - lastPublish > 1000) {
							// Percent is integer-truncated, e.g. pos 1,000,000 of fileSize
							// 2,000,000 gives (1,000,001 * 100) / 2,000,000 = 50. The +1 keeps a
							// first chunk from reporting 0.
							percent = (int) ((pos + 1) * 100L / fileSize);
							if (percent > lastPercent) {
								task.callPublishProgress(destFileParam
										.getName() + " [" + percent + "%]");
								lastPercent = percent;
							}
							lastPublish = now;
						}
					}
				}
				out.flush();
				Log.v(LOG_TAG, "file '" + source + "' copied");
			}
		} catch (Exception e1) {
			Log.d(LOG_TAG, "", e1);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
			try {
				// adjust the file-time
				if (destFileParam.exists()
						&& destFileParam.canWrite()) {
					// The destination takes the source's modification time, even after a skipped
					// or failed copy.
					destFileParam.setLastModified(source.lastModified());
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				// The source is removed only when the destination exists with the same byte
				// length, so a partial copy leaves the original in place.
				if (destFileParam.exists()
						&& destFileParam.length() == source.length()) {
					// finally - if great success, kill the original file
					IOUtils.deleteFile(source);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	// ********************************************************************
	// ****** INFO

	/**
	 * Return a InputStream(Reader) of a url to read from (you need to close it
	 * yourself, if not null)
	 */
	public static InputStream getUrlAsDataInputStreamYouNeedToCloseYourselfAfterUsage(
			String sourceUrl) {
		DataInputStream is;
		try {
			is = null;
			if (sourceUrl.toLowerCase(Locale.US).startsWith("content:")) {
				ContentResolver resolver = BaseApp.getAppContext()
						.getContentResolver();
				Uri uri = Uri.parse(sourceUrl);
				ParcelFileDescriptor descr = resolver.openFileDescriptor(uri,
						"r");
				try {
					// copy the content into a temp file and read from there
					File tmpFile = new File(BaseApp.getAppContext()
							.getExternalCacheDir(), "iotmp_"
							+ System.currentTimeMillis() + ".tmp");
					tmpFile.createNewFile();
					if (tmpFile.exists()) {
						InputStream in = new FileInputStream(
								descr.getFileDescriptor());
						copy(in, tmpFile);
						in.close();
						in = getFIS(tmpFile);
						is = new DataInputStream(in);
					}
					descr.close();
				} catch (Exception e) {
					is = new DataInputStream(
							new ParcelFileDescriptor.AutoCloseInputStream(descr));
				}
			} else {
				File source = new File(sourceUrl);
				if (source != null && source.exists()) {
					FileInputStream in = getFIS(source);
					is = new DataInputStream(in);
				}
			}
		} catch (java.lang.RuntimeException e) {
			Log.d("TAG", "getInputStream e01: ", e);
			is = null;
		} catch (Exception e) {
			Log.d("TAG", "getInputStream e02: ", e);
			is = null;
		} catch (Throwable e2) {
			Log.d("TAG", "getInputStream e03: ", e2);
			is = null;
		}
		// Null when the source does not exist or any error occurred.
		return is;
	}

	/**
	 * Return a InputStream(Reader) of a url to read from (you need to close it
	 * yourself, if not null)
	 */
	public static InputStream getUriAsDataInputStreamYouNeedToCloseYourselfAfterUsage(
			Uri uri) {
		DataInputStream is;
		try {
			is = null;

			ContentResolver resolver = BaseApp.getAppContext()
					.getContentResolver();
			InputStream in = resolver.openInputStream(uri);
			is = new DataInputStream(in);

		} catch (java.lang.RuntimeException e) {
			Log.d("TAG", "getInputStream e01: ", e);
			is = null;
		} catch (Exception e) {
			Log.d("TAG", "getInputStream e02: ", e);
			is = null;
		} catch (Throwable e2) {
			Log.d("TAG", "getInputStream e03: ", e2);
			is = null;
		}
		return is;
	}

	/**
	 * returns the first ~500 chararacters of an content of an uri - may return
	 * null
	 */
	public static String readUriContentToFirst500Chars(Uri uri) {
		return readUriContentINTERNAL(uri, 500);
	}

	/**
	 * returns a String of an content of an uri - try to use that method only
	 * with small data - may return null
	 */
	public static String readUriContentUSE_ONLY_FOR_SMALL_FILES(Uri uri) {
		return readUriContentINTERNAL(uri, -1);
	}

	/**
	 * INTERNAL usage - for small data - may return null
	 */
	private static String readUriContentINTERNAL(Uri uri, int maxLength) {
		BufferedReader in = null;
		StringBuffer sb = null;
		try {
			InputStream inS = null;
			inS = new DataInputStream(BaseApp.getAppContext()
					.getContentResolver().openInputStream(uri));
			in = new BufferedReader(new InputStreamReader(inS));

			String line;
			sb = new StringBuffer();
			// Line terminators are dropped; lines are concatenated directly.
			while ((line = in.readLine()) != null) {
				sb.append(line);
				// The limit is checked after whole lines are appended, so the result can exceed
				// maxLength by up to one line. A maxLength of zero or below reads everything.
				if (sb.length() > maxLength && maxLength > 0) {
					break;
				}
			}
		} catch (java.lang.RuntimeException e) {
			// keep what was read so far
		} catch (Exception e1) {
			Log.d(LOG_TAG, "", e1);
		} catch (Throwable e2) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		try {
			// Null only when opening the stream failed before the buffer was created; a
			// RuntimeException later keeps the text read so far.
			return sb != null ? sb.toString() : null;
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * try to avoid this method - return null, if file is not valid you have to
	 * read that file and put everything within an StringBuffer to proceed it
	 */
	public static String readFileAsStringUSE_ONLY_FOR_SMALL_FILES(String sourceUrl) {
		DataInputStream in = null;
		BufferedReader reader = null;
		StringBuffer sb = null;
		try {
			if (sourceUrl.toLowerCase(Locale.US).startsWith("content:")) {
				ContentResolver resolver = BaseApp.getAppContext()
						.getContentResolver();
				Uri uri = Uri.parse(sourceUrl);
				ParcelFileDescriptor descr = resolver.openFileDescriptor(uri,
						"r");
				in = new DataInputStream(
						new ParcelFileDescriptor.AutoCloseInputStream(descr));
			} else {
				File source = new File(sourceUrl);
				if (source != null && source.exists()) {
					FileInputStream fis = getFIS(source);
					in = new DataInputStream(fis);
				}
			}

			if (in != null) {
				reader = new BufferedReader(new InputStreamReader(in));
				String line;
				sb = new StringBuffer();
				// Line terminators are dropped, as in readUriContentINTERNAL.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
		} catch (java.lang.RuntimeException e) {
			Log.d("TAG", "readFileAsString e01: ", e);
		} catch (Exception e) {
			Log.d("TAG", "readFileAsString e02: ", e);
		} catch (Throwable e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		try {
			return sb != null ? sb.toString() : null;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * close the resulting stream yourself
	 * 
	 * @param f
	 *            File to read
	 * @return DataInputStream
	 */
	public static DataInputStream getBufferedDataInputStream(File f)
			throws IOException {
		ensureAccess(f);
		FileInputStream fis = new FileInputStream(f);
		// Files under 4 MiB (4,194,304 bytes) are read fully into memory and the file stream
		// closed; larger files return the open file stream, which the caller must close.
		if (f.length() < 1024 * 1024 * 4) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024 * 256];
				int len;
				while ((len = fis.read(buf)) > 0) {
					baos.write(buf, 0, len);
				}
				return new DataInputStream(new ByteArrayInputStream(
						baos.toByteArray()));
			} catch (IOException e) {
				// On read failure or OutOfMemoryError a fresh file stream is returned, so the
				// caller still gets data but must close it.
				DataInputStream fallbackStream = new DataInputStream(
						new FileInputStream(f));
				return fallbackStream;
			} catch (OutOfMemoryError e) {
				// OutOfMemoryError
				Log.d(LOG_TAG,
						"OutOfMem: "
								+ f.getName()
								+ " ["
								+ ((int) (f.length() / (1024. * 1024.) * 1000.) / 1000.)
								+ " MB]");
				DataInputStream fallbackStream = new DataInputStream(
						new FileInputStream(f));
				return fallbackStream;
			} finally {
				fis.close();
			}
		} else {
			return new DataInputStream(fis);
		}
	}

	/**
	 * call this INSIDE try{}catch()
	 * 
	 * @param f
	 *            Storefile to read
	 * @return byte array or null
	 * @throws IOException
	 */
	private static byte[] getBytesFromFile(File f) throws IOException {
		ensureAccess(f);
		FileInputStream fis = new FileInputStream(f);
		// Files of 4 MiB or more, and files whose read failed, yield null.
		if (f.length() < 1024 * 1024 * 4) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024 * 256];
				int len;
				while ((len = fis.read(buf)) > 0) {
					baos.write(buf, 0, len);
				}
				return baos.toByteArray();
			} catch (IOException e) {
			} catch (OutOfMemoryError e) {
				// OutOfMemoryError
				Log.d(LOG_TAG,
						"OutOfMem: "
								+ f.getName()
								+ " ["
								+ ((int) (f.length() / (1024. * 1024.) * 1000.) / 1000.)
								+ " MB]");
			} finally {
				fis.close();
			}
		}
		return null;
	}

	static void ensurePrivateDirExists(File dir) {
		// From API 21 the work is delegated; below it, the directory is only created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			IOUtilsExtensionApi21.ensurePrivateDirExists(dir);
		} else {
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
	}

	static void ensureAccess(File f) {
		// Below API 21 this does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			IOUtilsExtensionApi21.ensureAccess(f);
		}
	}

	/**
	 * Delete leftover temporary files in a background task
	 */
	void cleanOldIOTempFiles(final Context ctx) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// clean old temp files
				try {
					File dirExt = ctx.getExternalCacheDir();
					if (dirExt != null && dirExt.exists()) {
						// Only files with the "iotmp_" prefix created by
						// getUrlAsDataInputStreamYouNeedToCloseYourselfAfterUsage are removed; any
						// error is swallowed.
						File[] children = dirExt.listFiles();
						for (File child : children) {
							if (child.getName().startsWith("iotmp_")) {
								try {
									child.delete();
								} catch (Throwable e2) {
								}
							}
						}
					}
				} catch (Throwable e1) {
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Returns false, so createFileAndReturnFOSApi30 is never reached while this holds.
	 */
	public static boolean isSDK30Build() {
		return false;
	}

	/**
	 * True once the "MOVE_CAUSE_OF_SDK30_COMPLETED" preference has been set, even though
	 * isSDK30Build() returns false.
	 */
	public static boolean isSDK30BuildOrMoveCompleted(Preferences pref) {
		return IOUtils.isSDK30Build()
				|| pref.getBoolean("MOVE_CAUSE_OF_SDK30_COMPLETED",
						false);
	}

	/**
	 * Once initialized return true
	 */
	public abstract boolean initComplete();

	public abstract File getMapRootDir() throws NullPointerException;

	public abstract File getExportRootDir() throws NullPointerException;

	public abstract File getPathRootDir() throws NullPointerException;

	public abstract File getImportRootDir() throws NullPointerException;

	public abstract void resetSync();

	/**
	 * @param name
	 *            Name with extension
	 */
	public abstract File getExportFile(String name);

	public abstract File[] list(boolean stopAtFirstHit);

	/**
	 * Exactly one field is meaningful: f when created with a file (reason stays 0), reason when
	 * created with a code.
	 */
	public class FileOrResaon {
		public File f;
		public int reason;

		FileOrResaon(File f) {
			this.f = f;
		}

		FileOrResaon(int reason) {
			this.reason = reason;
		}
	}

	/**
	 * Reason codes carried by FileOrResaon.reason.
	 */
	final static int REASON_EXIST = 1, REASON_NOWRITE = 2;

}
