/*
 * Stores frame images as files under an injected storage directory and reads them back. A frame's
 * first image sits directly in that directory as <klipId>_<index>_<class simple name>.jpg with
 * index 0. Further images are unpacked from a container byte array into a per-klip subdirectory
 * named <klipId>_Other<class simple name>s and numbered from 1. The container holds a 4-byte
 * marker, a 16-bit count, one 16-bit size per entry, the entry bytes in order, and the marker
 * again. Every path derives from storageDirectory, so the injected setter must run before any
 * other method.
 */
package com.solbera.model.dao.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.dao.FrameDao;
import com.solbera.model.domain.Frame;
import com.solbera.model.domain.Preview;
import com.solbera.model.domain.Thumbnail;
import com.solbera.model.service.FrameGllException;
import com.solbera.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FrameDaoImpl implements FrameDao {

    private static byte KLIPHEADER[] = {75,76, 73, 80};	
    /**
     * Packs the four marker bytes into one big-endian int so the container's marker can be checked
     * with a single readInt; KLIPHEADER must stay declared above this line because static fields
     * initialize in order.
     */
    private static final int KLIPINTHEADER  = byteArrayToInt(KLIPHEADER,0);
	public static final String EXT = ".gll";
	private File storageDirectory;
	
	private static Logger logger = LoggerFactory.getLogger(FrameDaoImpl.class);
	
	@Inject
	public void setStorageDirectory(@Named("frame.storage.directory") final String storageDirectoryPath) {
		storageDirectory = new File(storageDirectoryPath);
		// Creates the directory and any missing parents up front so frames can be written there
		// without a separate step.
		if(!storageDirectory.exists()) {
			storageDirectory.mkdirs();
		}
	}
	
	@Override
	public void save(final Frame frame, final byte[] content) {
		// The frame's runtime class name goes into the file name, so a Thumbnail and a Preview
		// with the same klipId and index get different files; the path is set on the frame only
		// after the write.
		File file = toFile(frame.getKlipId(), frame.getIndex(), frame.getClass());
		FileUtils.save(file, content);
		frame.setPath(file.getAbsolutePath());
	} 
	
	@Override
	public String  generatePath(String klipId, int index, Class clazz) {
		// Gives the same name toFile builds for the top-level directory, e.g. klipId abc, index 0
		// and Thumbnail give <storage>/abc_0_Thumbnail.jpg; nothing is created on disk.
		return new StringBuilder(storageDirectory.getAbsolutePath())
								  .append(File.separator)
								  .append(klipId)
								  .append("_").append(index).append("_").append(clazz.getSimpleName()).append(".jpg").toString(); 							  
	}

	@Override
	public List<Thumbnail> saveOtherThumbnails(final String klipId, final byte[] gllContainer) {
		return saveOtherFrames(klipId, gllContainer, Thumbnail.class);
	}
	
	@Override
	public List<Preview> saveOtherPreviews(final String klipId, final byte[] gllContainer) {
		return saveOtherFrames(klipId, gllContainer, Preview.class);
	}
	
	/**
	 * Any failure, including the format checks below, lands in the catch, which hands the whole
	 * subdirectory to FileUtils.deleteRecursively and rethrows wrapped; the unchecked cast at the
	 * end relies on frameClass matching T.
	 */
	private <T> List<T> saveOtherFrames(final String klipId, final byte[] gllContainer, final Class<? extends Frame> frameClass) {
		
		List<Frame> otherFrames = new ArrayList<Frame>();
		
		File otherFramesDir = toOtherFramesDirectory(klipId, frameClass);
		if(!otherFramesDir.exists()) {
			otherFramesDir.mkdirs();
		}
		
		DataInputStream in = null;
		try {
			in = new DataInputStream(new ByteArrayInputStream(gllContainer));
			int magic = in.readInt();
			if (magic != KLIPINTHEADER) {
				throw new FrameGllException("Invalid KLIP IDENTITY for "+"klipId = "+klipId);
			}
			// Count and sizes are read as signed 16-bit values, so each size must be 1 to 32767; a
			// count with the high bit set turns negative, the array creation throws, and the catch
			// wraps it like the other failures.
			int numFiles = in.readShort();
			if (numFiles == 0) {
				throw new FrameGllException("invalid number of files for " + "klipId = "+klipId);
			}
			int[] fileSize = new int[numFiles];
			int i = 0;
			for (i = 0; i < numFiles; i++) {
				fileSize[i] = in.readShort();
				if (fileSize[i] <= 0) {
					throw new FrameGllException("broken gll fileno thumbnail should be less than 0 for " + "klipId = " + klipId + " file sequence " + i);
				}
			}
			// Worked size: count 2 with sizes 3 and 5 makes a container of 4 + 2 + 2*2 + 3 + 5 + 4
			// = 22 bytes.
			for (i = 0; i < numFiles; i++) {
				byte[] readBuf = new byte[fileSize[i]];

				int numRead = 0;
				int offset = 0;
				int remSize = fileSize[i];
				// read may return fewer bytes than asked, so this loops until the entry is full;
				// -1 means the data ended before the declared size.
				while (remSize > 0) {
					if ((numRead = in.read(readBuf, offset, remSize)) < 0) {
						throw new FrameGllException("broken gll file thumbnail file size is smaller than expected for " + "klipId = " + klipId + " file sequence " + i);
					}
					offset += numRead;
					remSize = remSize - numRead;
				}

				// Numbering starts at 1 because index 0 is the first frame stored directly in
				// storageDirectory.
				File otherFrame = toFile(klipId, i+1, frameClass, otherFramesDir);
				FileUtils.save(otherFrame, readBuf);
				
				// Needs a public no-argument constructor on frameClass; reflection failures are
				// wrapped by the catch below.
				Frame frame = frameClass.newInstance();
				
				frame.setKlipId(klipId);
				frame.setIndex(i+1);
				frame.setPath(otherFrame.getAbsolutePath());
				
				otherFrames.add(frame);
				
			}

			// the container ends with the same 4-byte marker as the header
			magic = in.readInt();
			if (magic != KLIPINTHEADER) {
				throw new FrameGllException("Gll file is broken, tail is not matched " + " ");
			}
			
		} catch (Exception ex) {
			FileUtils.deleteRecursively(otherFramesDir);
			throw new FrameGllException("Error while parsing "+frameClass+"s for "+"klipId = "+klipId, ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		}
		
		return (List<T>) otherFrames;
	}

    
	@Override
	public Thumbnail getFirstThumbnail(final String klipId) {
		// Returns null unless a regular file exists for index 0 in the top-level directory.
		File file = toFile(klipId, 0, Thumbnail.class);
		return (file.exists() && file.isFile()) ? new Thumbnail(klipId, 0, file.getAbsolutePath()) : null;
	}
	
	@Override
	public List<Thumbnail> getOtherThumbnails(String klipId) {
		List<Thumbnail> thumbnails = new ArrayList<Thumbnail>();

		File otherThumbnailsDir = toOtherFramesDirectory(klipId, Thumbnail.class);
		// listFiles returns null when the directory is missing, which yields an empty list.
		File[] files = otherThumbnailsDir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				String name = file.getName();
				String[] info = name.split("_");
				if (info != null) {
					// Same parsing as otherFrameIndex; a name with no second underscore-separated
					// part throws.
					int index = Integer.parseInt(info[1]);
					thumbnails.add(new Thumbnail(klipId, index, file.getAbsolutePath()));
				}
			}
		}
		
		// Order comes from Thumbnail's natural ordering, since listFiles fixes no order.
		Collections.sort(thumbnails);
		return thumbnails;
	}
	
	@Override
	public Preview getFirstPreview(final String klipId) {
		File file = toFile(klipId, 0, Preview.class);
		return (file.exists() && file.isFile()) ? new Preview(klipId, 0, file.getAbsolutePath()) : null;
	}
	
	@Override
	public List<Preview> getOtherPreviews(String klipId) {
		List<Preview> previews = new ArrayList<Preview>();
		
		File otherPreviewsDir = toOtherFramesDirectory(klipId, Preview.class);
		File[] files = otherPreviewsDir.listFiles();
		if (files != null) {
			// Files are ordered by the number in the name, and each index is that number.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// Numeric comparison puts abc_10_Preview.jpg after abc_2_Preview.jpg, which a
					// name sort would reverse.
					return otherFrameIndex(a) - otherFrameIndex(b);
				}
			});
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				previews.add(new Preview(klipId, otherFrameIndex(file), file.getAbsolutePath()));
			}
		}
		
		return previews;
	}
	
	private File toFile(String klipId, int index, Class clazz) {
		return toFile(klipId, index, clazz, storageDirectory);
	}
	
	private static int otherFrameIndex(File file) {
		// Parses the middle underscore-separated part, e.g. abc_12_Preview.jpg gives 12.
		return Integer.parseInt(file.getName().split("_")[1]);
	}
	
	private File toFile(String klipId, int index, Class clazz, File baseDirectory) {
		return new File(baseDirectory, new StringBuilder(klipId).append("_").append(index).append("_").append(clazz.getSimpleName()).append(".jpg").toString());
	}
	
	private File toOtherFramesDirectory(String klipId, Class clazz) {
		// For example klipId abc with Preview gives <storage>/abc_OtherPreviews.
		return new File(storageDirectory, new StringBuilder(klipId).append("_Other").append(clazz.getSimpleName()).append("s").toString());
	}
	
	
	/**
	 * Get an integer from 4 big Endian bytes.
	 * 
	 */
	private static int byteArrayToInt(byte[] b, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			// Masking with 0xFF stops negative bytes from sign-extending; e.g. bytes 0x01, 0x02,
			// 0x03, 0x04 give 0x01020304.
			value += (b[i + offset] & 0x000000FF) << shift;
		}
		return value;
	}

	@Override
	public void deleteAll() {
		logger.info("Deleting all files ...");
		deleteAll(storageDirectory);
	}

	/**
	 * Recurses into subdirectories and deletes only regular files, so every directory,
	 * storageDirectory included, stays in place; failed deletes are not reported.
	 */
	private void deleteAll(File dir) {
		File[] files = dir.listFiles();
		
		if (files != null && files.length > 0) {
			logger.info("Deleting " + files.length + " files from " + dir.getAbsolutePath());
			for (File file : files) {
				if(file.isFile()) {
					file.delete();	
				} else {
					deleteAll(file);
				}
			}
		}
	}

}
