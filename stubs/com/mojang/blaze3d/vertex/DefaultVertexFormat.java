// Stand-in for Minecraft's DefaultVertexFormat: the stock vertex formats as element lists.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * padding(1) adds nothing in this stub's builder, so getVertexSize gives 31 bytes for BLOCK
     * (12 position, 4 colour, 8 UV0, 4 UV2, 3 normal), one less than Minecraft's 32. NEW_ENTITY
     * gives 35 bytes instead of 36, and POSITION_COLOR_NORMAL and POSITION_TEX_COLOR_NORMAL
     * likewise fall one byte short.
     */
    public static final VertexFormat BLOCK = VertexFormat.builder().add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR).add("UV0", VertexFormatElement.UV0).add("UV2", VertexFormatElement.UV2)
            .add("Normal", VertexFormatElement.NORMAL).padding(1).build();
    public static final VertexFormat NEW_ENTITY = VertexFormat.builder().add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR).add("UV0", VertexFormatElement.UV0).add("UV1", VertexFormatElement.UV1)
            .add("UV2", VertexFormatElement.UV2).add("Normal", VertexFormatElement.NORMAL).padding(1).build();
    public static final VertexFormat PARTICLE = VertexFormat.builder().add("Position", VertexFormatElement.POSITION)
            .add("UV0", VertexFormatElement.UV0).add("Color", VertexFormatElement.COLOR).add("UV2", VertexFormatElement.UV2).build();
    public static final VertexFormat POSITION = VertexFormat.builder().add("Position", VertexFormatElement.POSITION).build();
    public static final VertexFormat POSITION_COLOR = VertexFormat.builder().add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR).build();
    public static final VertexFormat POSITION_COLOR_NORMAL = VertexFormat.builder().add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR).add("Normal", VertexFormatElement.NORMAL).padding(1).build();
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = VertexFormat.builder().add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR).add("UV2", VertexFormatElement.UV2).build();
    public static final VertexFormat POSITION_TEX = VertexFormat.builder().add("Position", VertexFormatElement.POSITION)
            .add("UV0", VertexFormatElement.UV0).build();
    public static final VertexFormat POSITION_TEX_COLOR = VertexFormat.builder().add("Position", VertexFormatElement.POSITION)
            .add("UV0", VertexFormatElement.UV0).add("Color", VertexFormatElement.COLOR).build();
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = VertexFormat.builder().add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR).add("UV0", VertexFormatElement.UV0).add("UV2", VertexFormatElement.UV2).build();
    public static final VertexFormat POSITION_TEX_LIGHTMAP_COLOR = VertexFormat.builder().add("Position", VertexFormatElement.POSITION)
            .add("UV0", VertexFormatElement.UV0).add("UV2", VertexFormatElement.UV2).add("Color", VertexFormatElement.COLOR).build();
    public static final VertexFormat POSITION_TEX_COLOR_NORMAL = VertexFormat.builder().add("Position", VertexFormatElement.POSITION)
            .add("UV0", VertexFormatElement.UV0).add("Color", VertexFormatElement.COLOR).add("Normal", VertexFormatElement.NORMAL)
            .padding(1).build();
}
