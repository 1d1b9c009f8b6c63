/*
 * A map object whose array sizes and binary record layout depend on its type byte. Set type, then
 * call allocate to size params and coords from the Codec tables. Then load fills them from a
 * PackedResourceStream in a fixed order for each type. Types 60..65 open with an active byte,
 * coords[0] and params[0]. Types 80..96 open with coords[1] only and start inactive. contains
 * tests a point against the rectangle that types 60 and 61 store. activateLinked uses coords[0] as
 * a tag to find and enable another object.
 */
package unnamed;

import java.io.IOException;

public final class MapObject implements Tables {
	public byte type;
	public short objectId;
	public boolean active;
	public short[] coords;
	public byte[] params;

	/** Yields whether the type uses the first layout (60..65, or any type outside 80..96). */
	private boolean usesFirstLayout() {
		boolean inRange = type >= 60 && type <= 65;
		if (inRange) {
			return inRange;
		}
		inRange = type >= 80 && type <= 96;
		return !inRange;
	}

	/** Allocates the arrays for the current type. */
	final void allocate() {
		int paramCount, coordCount;
		if (usesFirstLayout()) {
			// Tables are indexed from the range start, so type 60 reads entry 0 and type 65 reads
			// entry 5.
			paramCount = Codec.paramSizes60[type - 60];
			coordCount = Codec.coordSizes60[type - 60];
		} else {
			paramCount = Codec.paramSizes80[type - 80];
			coordCount = Codec.coordSizes80[type - 80];
		}
		// A zero count leaves the field untouched, so it keeps whatever array it held, or null.
		if (paramCount != 0) {
			params = new byte[paramCount];
		}
		if (coordCount != 0) {
			coords = new short[coordCount];
		}
	}

	/**
	 * Loads a certain type of object from this part.
	 *
	 * @param in input file
	 * @throws java.io.IOException if unsuccessful
	 */
	final void load(PackedResourceStream in) throws IOException {
		objectId = in.readShort();
		if (usesFirstLayout()) {
			// Any byte above 0 counts as active.
			active = in.read() > 0;
			coords[0] = in.readShort();
			params[0] = (byte) in.read();
		} else {
			active = false;
			coords[1] = in.readShort();
		}
		// Reads follow the record layout byte for byte. Reordering them shifts every later field.
		switch (type) {
			case 60:
				coords[3] = in.readShort();
				coords[4] = in.readShort();
				params[1] = (byte) in.read();
				coords[5] = in.readShort();
				coords[1] = in.readShort();
				coords[2] = in.readShort();
				params[2] = 0;
				// Positions are stored in world coordinates. For example, a read value of 10 with
				// GameWorld.offsetX 100 is stored as 110.
				coords[1] += GameWorld.offsetX;
				coords[2] += GameWorld.offsetY;
				return;
			case 61:
				coords[3] = in.readShort();
				coords[4] = in.readShort();
				coords[5] = in.readShort();
				coords[1] = in.readShort();
				coords[2] = in.readShort();
				coords[1] += GameWorld.offsetX;
				coords[2] += GameWorld.offsetY;
				return;
			case 62:
				return;
			case 63:
				params[1] = (byte) in.read();
				return;
			case 64:
				params[1] = (byte) in.read();
				return;
			case 65:
				coords[1] = in.readShort();
				return;
			case 80:
				coords[2] = in.readShort();
				return;
			case 81:
				coords[2] = in.readShort();
				params[0] = (byte) in.read();
				params[1] = (byte) in.read();
				params[2] = (byte) in.read();
				return;
			case 82:
				coords[2] = in.readShort();
				coords[3] = in.readShort();
				coords[4] = in.readShort();
				coords[5] = in.readShort();
				coords[6] = in.readShort();
				coords[7] = in.readShort();
				coords[8] = in.readShort();
				return;
			case 83:
				coords[2] = in.readShort();
				coords[3] = in.readShort();
				coords[4] = in.readShort();
				coords[5] = in.readShort();
				coords[6] = in.readShort();
				coords[7] = in.readShort();
				return;
			case 84:
				coords[2] = in.readShort();
				params[0] = (byte) in.read();
				params[1] = (byte) in.read();
				return;
			case 85:
				coords[2] = in.readShort();
				return;
			case 86:
				params[0] = (byte) in.read();
				params[1] = (byte) in.read();
				params[2] = (byte) in.read();
				params[3] = (byte) in.read();
				params[4] = (byte) in.read();
				params[5] = (byte) in.read();
				return;
			case 87:
				coords[4] = in.readShort();
				coords[2] = in.readShort();
				coords[3] = in.readShort();
				coords[2] += GameWorld.offsetX;
				coords[3] += GameWorld.offsetY;
				return;
			case 88:
				coords[2] = in.readShort();
				// break, not return, so the trailing byte after the switch is still read.
				break;
			case 89:
				coords[2] = in.readShort();
				break;
			case 90:
				coords[4] = in.readShort();
				coords[2] = in.readShort();
				coords[3] = in.readShort();
				coords[2] += GameWorld.offsetX;
				coords[3] += GameWorld.offsetY;
				return;
			case 91:
				coords[2] = in.readShort();
				return;
			case 92:
				return;
			case 93:
				coords[2] = in.readShort();
				params[0] = (byte) in.read();
				params[1] = (byte) in.read();
				return;
			case 94:
				coords[4] = in.readShort();
				params[0] = (byte) in.read();
				coords[2] = in.readShort();
				coords[3] = in.readShort();
				coords[2] += GameWorld.offsetX;
				coords[3] += GameWorld.offsetY;
				return;
			case 96:
				break;
			default:
				return;
		}
		// types 88, 89 and 96 end with one more byte
		params[0] = (byte) in.read();
	}

	/**
	 * Gets whether the point lies in the object's rectangle.
	 */
	final boolean contains(int x, int y) {
		// Other types keep the rectangle at 0,0,0,0, so only the point (0,0) matches.
		int left = 0, top = 0, width = 0, height = 0;
		switch (type) {
			case 60:
			case 61:
				left = coords[1];
				top = coords[2];
				width = coords[3];
				height = coords[4];
				break;
		}
		// Edges are inclusive: with left 10 and width 5, x from 10 through 15 matches, six
		// columns.
		return x >= left && y >= top && x <= left + width && y <= top + height;
	}

	/** Activates the linked map object and deactivates this one if it is flagged to. */
	final void activateLinked() {
		// coords[0] holds the tag of the object to enable.
		MapObject linked = GameWorld.findEventByTag(coords[0]);
		if (!linked.active) {
			linked.active = true;
			// An object activated here has its own coords[0] reset to 0.
			linked.coords[0] = 0;
		}
		// A positive params[0] makes this object deactivate itself after triggering.
		if (params[0] > 0) {
			active = false;
		}
	}
}
