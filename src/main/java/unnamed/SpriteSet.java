/*
 * Holds a sprite resource's id, kind, name, path and data size, plus its images and two
 * frame-rectangle arrays once setFrames is called. The arrays are kept as passed, not copied, and
 * release drops them.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteSet {
	private Image[] images;
	private Rect[] frames, alternateFrames;
	private String name, path;
	private byte kind;
	private int dataSize;
	private int id;

	public SpriteSet(byte type, int id, String name, String path) {
		this.id = id;
		this.kind = type;
		this.name = name;
		this.path = path;
	}
	
	public final void setFrames(Image[] images, Rect[] frames,
			Rect[] alternateFrames) {
		this.images = images;
		this.frames = frames;
		this.alternateFrames = alternateFrames;
	}

	public final Image[] getImages() {
		return this.images;
	}

	public final Rect[] getFrames() {
		return this.frames;
	}

	public final int getId() {
		return this.id;
	}

	public final Rect[] getAlternateFrames() {
		return this.alternateFrames;
	}

	public final void release() {
		// Also nulls the elements of the array passed to setFrames; calling release before
		// setFrames throws NullPointerException because images is still null.
		for (int i = 0; i < this.images.length; i++) {
			this.images[i] = null;
		}
		this.images = null;
		this.frames = null;
		this.alternateFrames = null;
	}

	public final String getName() {
		return this.name;
	}

	public final byte getKind() {
		return this.kind;
	}
	
	public final String getPath() {
		return this.path;
	}

	public final int getDataSize() 
	{
		return this.dataSize;
	}
	
	public final void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

}
