/*
 * Builds a small linked tree of tracks for one resource. The public constructor wraps the bytes in
 * a data node and picks a mime type from the first byte. It then stores a descriptor whose child
 * holds that type and links to the data node.
 */
package unnamed;

import javax.microedition.media.Player;

public final class MediaTrack {
	public MediaTrack next;
	public MediaTrack child;
	public String mimeType;
	public int trackId;
	public Player player;
	public byte[] data;
	public MediaTrack descriptor;

	public MediaTrack() {
	}

	/** Creates a track for the data; the mime type is chosen by the first byte. */
	public MediaTrack(byte[] input, int resourceId) {
		trackId = resourceId;
		MediaTrack stream = new MediaTrack(0);
		stream.data = input;
		String mime = new String("Undefined");
		switch (input[0]) {
			// input[0] is a signed byte, so this case matches a first byte of 0xFF.
			case 0xFFFFFFFF:
			case 0x49:
				mime = "audio/mpeg";
				break;
			case 0x23:
				mime = "audio/amr";
				break;
			case 0x4D:
				mime = "audio/midi";
				break;
			case 0x52:
				mime = "audio/x-wav";
				break;
			default:
				break;
		}
		descriptor = new MediaTrack(stream, mime);
	}

	private MediaTrack(int mode) {
		switch (mode) {
			case 1:
				child = new MediaTrack(2);
				break;
			case 2:
				mimeType = new String();
				next = new MediaTrack(0);
		}
	}

	private MediaTrack(MediaTrack stream, String typeSpecifier) {
		child = new MediaTrack(2);
		child = new MediaTrack(2);
		child.mimeType = typeSpecifier;
		child.next = stream;
	}
}
