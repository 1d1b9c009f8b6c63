/*
 * Builds tree nodes whose contents depend on the type passed in. Type 3 gets arrays sized by
 * Engine.slotCount, and type 2 gets full volume. Type 1 builds a type 3 sibling and one child.
 * Other types get a new type 2 parent.
 */
package unnamed;

public final class TreeNode
{
	public short type;
	public TreeNode parent;
	public TreeNode sibling;
	public TreeNode [] children;

	public short volumeLevel;
	public short code;

	public boolean looping;
	public boolean flagB;
	public int count;	

	public MediaTrack boundTrack;
	public MediaTrack secondSlot;


	public int[] indexes;
	public MediaTrack[] slots;


	public TreeNode(){}

	public TreeNode (int nodeType)
	{
		type = (short)nodeType;
		
		switch (nodeType)
		{
			case 3:
				slots = new MediaTrack[Engine.slotCount];
				indexes = new int[Engine.slotCount];
				break;

			case 2:
				volumeLevel = 255;
				break;

			case 1:
				children = null;
				volumeLevel = 255;
				// A type 1 node always gets a type 3 sibling and one type 0 child, and registers
				// itself as the frame holder's scene.
				sibling = new TreeNode	(3);
				code = Engine.nextNodeCode(this);
				Engine.frames.scene = this;
				
				TreeNode kids[] = new TreeNode[1];
				
				for (int i = 0; i <= 0; i++)
					kids[i] = new TreeNode	(0);

				children = kids;

			break;

			// The type 2 parent builds nothing further, so construction stops after one level.
			default:
				parent = new TreeNode (2);

		}
	}

}
