// Stand-in for Minecraft's Click (class_11909): the mouse position and button of a click.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int button) {
}
