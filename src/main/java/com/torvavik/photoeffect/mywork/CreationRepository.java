package com.torvavik.photoeffect.mywork;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The folder of saved creations, TorvaVik/Creations under external storage. BlurActivity's
 * temp.png lies in TorvaVik itself and is no creation.
 */
public class CreationRepository {

	private final Context context;

	public CreationRepository(Context context) {
		this.context = context;
	}

	public File getFolder() {
		return new File(Environment.getExternalStorageDirectory(), "TorvaVik" + File.separator + "Creations");
	}

	/**
	 * The image files in the folder, newest first; empty when there are none or the folder doesn't
	 * exist.
	 */
	public ArrayList<String> getImagePaths() {
		ArrayList<String> paths = new ArrayList<>();
		File[] files = getFolder().listFiles();
		if (files == null) {
			return paths;
		}
		List<File> images = new ArrayList<>();
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
				images.add(file);
			}
		}
		Collections.sort(images, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		for (File image : images) {
			paths.add(image.getAbsolutePath());
		}
		return paths;
	}

	public int getScreenWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
