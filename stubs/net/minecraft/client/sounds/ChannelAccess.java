// Stand-in for Minecraft's ChannelAccess: hands out channel handles; work on a channel runs at once.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public class ChannelAccess {
    private final Set<ChannelHandle> channels = new HashSet<>();

    public ChannelHandle createHandle() {
        ChannelHandle handle = new ChannelHandle(new Channel());
        channels.add(handle);
        return handle;
    }

    public void executeOnChannels(java.util.function.Consumer<java.util.stream.Stream<Channel>> task) {
        task.accept(channels.stream().map(h -> h.channel).filter(c -> c != null));
    }

    public void scheduleTick() {
        channels.removeIf(ChannelHandle::isStopped);
    }

    public void clear() {
        channels.forEach(ChannelHandle::release);
        channels.clear();
    }

    public class ChannelHandle {
        Channel channel;
        boolean stopped;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return stopped;
        }

        /**
         * Runs the task at once on the calling thread, whereas Minecraft's hands it to the sound
         * executor.
         */
        public void execute(Consumer<Channel> task) {
            if (channel != null) task.accept(channel);
        }

        public void release() {
            stopped = true;
            if (channel != null) channel.stop();
            channel = null;
        }
    }
}
