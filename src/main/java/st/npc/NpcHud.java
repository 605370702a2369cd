package st.npc;

import com.dralatec.group.role.RoleSprite;

/**
 * The sprite that marks an NPC on the map (TileMap.drawEffect, action 3). No NPC is loaded in
 * this version, so it stays null and that action draws nothing.
 */
public final class NpcHud {
	public static RoleSprite hudSprite;
}
