// Stand-in for Minecraft's ClientPlayerEntity (class_746): the player's x/z position and world.
package net.minecraft;

public class class_746 {
    private double x;
    private double z;
    private class_1937 world;

    public class_746(class_1937 world, double x, double z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** getX */
    public double method_23317() {
        return x;
    }

    /** getZ */
    public double method_23321() {
        return z;
    }

    /** getEntityWorld */
    public class_1937 method_73183() {
        return world;
    }

    /**
     * Takes only x and z; the game's entity setter also takes y.
     */
    public void setPosition(double x, double z) {
        this.x = x;
        this.z = z;
    }

    public void setWorld(class_1937 world) {
        this.world = world;
    }
}
