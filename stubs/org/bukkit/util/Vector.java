// Stand-in for Bukkit's Vector: subtract changes this vector and returns it, as Bukkit's does.
package org.bukkit.util;

public class Vector {
    private double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector subtract(Vector other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    public double length() { return Math.sqrt(x * x + y * y + z * z); }
    public double getX() { return x; }
    public double getZ() { return z; }
}
