/*
 * Sends a config file's name and its raw bytes. write and read handle the fields in that order.
 * The record overrides equals, hashCode and toString so that the byte array is treated by its
 * contents.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A config file's name and bytes.
 */
public record ServerSettingsPayload(String file, byte[] contents) implements CustomPacketPayload {

	public static final int MAX_NAME = 256;

	/** The most bytes of file contents read from one payload. */
	public static final int MAX_BYTES = 1 << 20;

	public static final CustomPacketPayload.Type<ServerSettingsPayload> TYPE = new CustomPacketPayload.Type<>(
			CreateLanterns.id("server_settings"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ServerSettingsPayload> STREAM_CODEC = StreamCodec
			.ofMember(ServerSettingsPayload::write, ServerSettingsPayload::read);

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeUtf(file, MAX_NAME);
		buf.writeByteArray(contents);
	}

	/**
	 * readByteArray reads a VarInt length and rejects any length above MAX_BYTES, so contents over
	 * 1 MiB fail to decode. A name longer than 256 characters fails as well.
	 */
	private static ServerSettingsPayload read(RegistryFriendlyByteBuf buf) {
		return new ServerSettingsPayload(buf.readUtf(MAX_NAME), buf.readByteArray(MAX_BYTES));
	}

	/** Compares the contents by value; a record would compare the array by reference. */
	@Override
	public boolean equals(Object other) {
		return other instanceof ServerSettingsPayload that
				&& this.file.equals(that.file) && Arrays.equals(this.contents, that.contents);
	}

	/**
	 * Uses the same two fields as equals, hashed with Arrays.hashCode, so payloads with equal
	 * bytes produce the same hash.
	 */
	@Override
	public int hashCode() {
		return 31 * file.hashCode() + Arrays.hashCode(contents);
	}

	@Override
	public String toString() {
		return "ServerSettingsPayload[file=" + file + ", bytes=" + contents.length + "]";
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
