/* Stand-in for the APK expansion zip file reader (not the real library): reads a zip's central directory and
   serves its entries as streams or, for stored entries, as file descriptors. */
package com.google.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

public class ZipResourceFile {
	private final String mZipPath;
	private final LinkedHashMap<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

	public static final class ZipEntryRO {
		public String mFileName;
		public long mCompressedLength;
		public long mUncompressedLength;
		public long mCRC32;
		int mMethod; // 0 stored, 8 deflated
		long mOffset; // of the entry's data in the zip
		String mZipFileName;

		public String getZipFileName() {
			return mZipFileName;
		}
	}

	/**
	 * Reads exactly one zip; the library's class also takes patch files whose entries replace
	 * main-file entries of the same name, and offers lookups by path.
	 */
	public ZipResourceFile(String zipPath) throws IOException {
		mZipPath = zipPath;
		RandomAccessFile f = new RandomAccessFile(zipPath, "r");
		try {
			// The end-of-central-directory record sits in the last 22 + 65535 (comment) bytes.
			int tailLen = (int) Math.min(f.length(), 22 + 65535);
			ByteBuffer tail = read(f, f.length() - tailLen, tailLen);
			int eocd = tailLen - 22;
			while (eocd >= 0 && tail.getInt(eocd) != 0x06054b50)
				eocd--;
			if (eocd < 0)
				throw new ZipException("Not a zip file: " + zipPath);
			int count = tail.getShort(eocd + 10) & 0xffff;
			ByteBuffer cd = read(f, tail.getInt(eocd + 16) & 0xffffffffL, tail.getInt(eocd + 12));
			byte[] header = new byte[30];
			for (int p = 0, i = 0; i < count; i++) {
				if (cd.getInt(p) != 0x02014b50)
					throw new ZipException("Bad central directory in " + zipPath);
				ZipEntryRO e = new ZipEntryRO();
				int nameLen = cd.getShort(p + 28) & 0xffff;
				e.mMethod = cd.getShort(p + 10) & 0xffff;
				e.mCRC32 = cd.getInt(p + 16) & 0xffffffffL;
				e.mCompressedLength = cd.getInt(p + 20) & 0xffffffffL;
				e.mUncompressedLength = cd.getInt(p + 24) & 0xffffffffL;
				e.mFileName = new String(cd.array(), p + 46, nameLen, Charset.forName("UTF-8"));
				e.mZipFileName = zipPath;
				// The data follows the local header, whose name and extra lengths may differ from the directory's.
				long local = cd.getInt(p + 42) & 0xffffffffL;
				f.seek(local);
				f.readFully(header);
				ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				e.mOffset = local + 30 + (h.getShort(26) & 0xffff) + (h.getShort(28) & 0xffff);
				mEntries.put(e.mFileName, e);
				p += 46 + nameLen + (cd.getShort(p + 30) & 0xffff) + (cd.getShort(p + 32) & 0xffff);
			}
		} finally {
			f.close();
		}
	}

	private static ByteBuffer read(RandomAccessFile f, long pos, int len) throws IOException {
		byte[] b = new byte[len];
		f.seek(pos);
		f.readFully(b);
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	public ZipEntryRO[] getAllEntries() {
		return mEntries.values().toArray(new ZipEntryRO[mEntries.size()]);
	}

	/** The entry's uncompressed bytes. */
	public InputStream getInputStream(String entryName) throws IOException {
		final ZipEntryRO e = mEntries.get(entryName);
		if (e == null)
			throw new FileNotFoundException(entryName + " not in " + mZipPath);
		final RandomAccessFile f = new RandomAccessFile(mZipPath, "r");
		f.seek(e.mOffset);
		InputStream in = new InputStream() {
			private long mLeft = e.mCompressedLength;

			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (mLeft <= 0)
					return -1;
				int n = f.read(b, off, (int) Math.min(len, mLeft));
				if (n > 0)
					mLeft -= n;
				return n;
			}

			@Override
			public void close() throws IOException {
				f.close();
			}
		};
		return e.mMethod == 0 ? in : new InflaterInputStream(in, new Inflater(true), 64 * 1024);
	}

	/** A descriptor over a stored entry's bytes; null for a missing or compressed entry. */
	public AssetFileDescriptor getAssetFileDescriptor(String entryName) {
		ZipEntryRO e = mEntries.get(entryName);
		if (e == null || e.mMethod != 0)
			return null;
		try {
			return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(mZipPath),
					ParcelFileDescriptor.MODE_READ_ONLY), e.mOffset, e.mUncompressedLength);
		} catch (FileNotFoundException x) {
			return null;
		}
	}
}
