// Stand-in for the game's Item: a kind of thing a player can hold.
package net.minecraft.world.item;

public class Item {
}
