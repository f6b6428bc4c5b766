// Stand-in for Minecraft's Uniform: a named AbstractUniform; upload does nothing.
package com.mojang.blaze3d.shaders;

public class Uniform extends AbstractUniform implements AutoCloseable {
    private final String name;

    public Uniform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void upload() {
    }

    @Override
    public void close() {
    }
}
