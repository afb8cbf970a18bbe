/*
 * Receives UDP datagrams on one or more local ports and pushes each one into a pipeline as a
 * buffer, with one pipeline source per port. The unicast constructor picks a random even base port
 * and moves up past ports that fail to bind. The multicast constructor binds the given ports and
 * joins the group on each. Every channel registers with one shared selector. A single poller
 * thread starts when the first channel starts and reads one datagram per ready channel on each
 * pass, and stopping any channel stops that thread and closes the selector.
 */
package com.meldavik.stargate.media.pipeline.reception;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.util.NetworkUtils;
import com.meldavik.vms.util.exceptional.Acceptor;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;

import java.io.IOException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyBoundException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpSource {
	private static final Logger LOG = LoggerFactory.getLogger(UdpSource.class);
    
    // base ports are picked at random between 41950 and 60950 and moved up while below 61000
    private static final int PORT_RANGE_START = 41950;
    /**
     * nextInt excludes this upper bound, so the random base is at most 60949, or 60950 after
     * rounding up to even.
     */
    private static final int PORT_RANGE_RANDOM_MAX = 60950;
    private static final int PORT_RANGE_END = 61000;
    
    /**
     * Registered as rollback actions so that a failed setup can close the selector or drop a group
     * membership it already holds.
     */
    private static final Acceptor<Selector> SELECTOR_CLOSE_ACTION = new Acceptor<Selector> () {
		@Override public void accept(Selector sel) throws Exception { sel.close(); } };
	private static final Acceptor<MembershipKey> MEMBERSHIP_KEY_DROP_ACTION = new Acceptor<MembershipKey>() {
		@Override public void accept(MembershipKey key) { key.drop(); } };
    
    private ExecutorService executor;
	/**
	 * Read and swapped with getAndSet, so only the first start creates the poller and only the
	 * first stop after it tears the poller down.
	 */
	private final AtomicBoolean isRunning = new AtomicBoolean(false);
	private List<UdpChannel> channelList;
	private Selector selector;
    private int basePort;
    
    public UdpSource(String srcHost, int portCount) throws IOException {
    	Preconditions.checkArgument(portCount > 0);
    	// try to bind multiple ports next to each other,
       	// going up in range until we find something
    	
        basePort = ThreadLocalRandom.current().nextInt(PORT_RANGE_START, PORT_RANGE_RANDOM_MAX);
        // An odd base is rounded up to the next even port, e.g. 41951 becomes 41952.
        if (basePort % 2 != 0) {
        	// ensure we start on an even port
            basePort++;
        }
        
        LOG.debug("Setting up Unicast UdpSource {}, count {}, base port {}", srcHost, portCount, basePort);
        // Each pass opens a new selector and tries to bind portCount consecutive ports, e.g. 50000
        // and 50001 for a count of 2.
        while (basePort < PORT_RANGE_END) {
        	ImmutableList.Builder<UdpChannel> channelListBuilder = ImmutableList.builder();
	        // Actions registered on the transaction undo this attempt's selector and channels
	        // unless tx.end() is reached.
	        try (Transaction<RuntimeException> tx = Transaction.begin()) {
	            selector = Selector.open();
	            tx.registerRollbackAction(SELECTOR_CLOSE_ACTION, selector);
	        	for (int i = 0; i < portCount; ++i) {
	        		UdpChannel udpChannel = new UdpChannel(srcHost, basePort + i);
	        		channelListBuilder.add(udpChannel);
	        		tx.registerRollbackAction(Pipeline.SOURCE_STOP_ACTION, udpChannel);
	        	}
	        	channelList = channelListBuilder.build();
	        	tx.end();
	        	break;
        	}
        	catch (AlreadyBoundException | BindException e) {
        		LOG.debug("Failed to bind... picking different port", e);
        		// After a bind failure the whole run moves up by portCount, so base 50000 with
        		// count 2 retries at 50002.
        		basePort += portCount;
        	}
        }
        LOG.debug("Set up new UdpSource connected to {} at base port {}", srcHost, basePort);
    }
    
    public UdpSource(Optional<String> srcHost, String multicastAddr, int... ports)
            throws IOException {
        // The first given port is reported as the base port, and an empty ports array throws
        // ArrayIndexOutOfBoundsException.
        basePort = ports[0];
        LOG.debug("Setting up Multicast UdpSource {}, multicast {}, base port {}", srcHost, multicastAddr, basePort);
        ImmutableList.Builder<UdpChannel> channelListBuilder = ImmutableList.builder();
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            this.selector = Selector.open();
            tx.registerRollbackAction(SELECTOR_CLOSE_ACTION, selector);
            for (int port : ports) {
                UdpChannel udpChannel = new UdpChannel(srcHost, multicastAddr, port);
                channelListBuilder.add(udpChannel);
                tx.registerRollbackAction(Pipeline.SOURCE_STOP_ACTION, udpChannel);
            }
            this.channelList = channelListBuilder.build();
            tx.end();
        }
    }
    
    protected void startParent() {
		if (!isRunning.getAndSet(true)) {
			executor = Executors.newSingleThreadExecutor();
			executor.execute(new PollerRunnable());
		}
	}

	protected void stopParent() {
		if (isRunning.getAndSet(false)) {
			// shutdownNow interrupts the poller, and closing the selector makes a select() that is
			// blocked return.
			executor.shutdownNow();
			Suppressor.start().doSuppressed(selector, Pipeline.CLOSABLE_CLOSE_ACTION);
		}
	}
    
	/**
	 * Stops every channel, and the first of these stops also stops the poller and closes the
	 * selector.
	 */
	public void shutdown() {
		Suppressor.start()
			.doSuppressedForEach(channelList, Pipeline.SOURCE_STOP_ACTION).
			finish();
	}
	
	/**
	 * The bound channel of the given number, for sending from the same port (RTCP receiver
	 * reports); the source keeps owning it.
	 */
	public DatagramChannel getRawChannelForWrite(int channelNumber) {
		// Only the upper bound is checked here, so a negative number fails later in list.get.
		Preconditions.checkArgument(channelNumber < channelList.size());
		return channelList.get(channelNumber).source;
	}

	/**
	 * Leaves the multicast group on every channel (the sockets stay bound), e.g. while nobody
	 * needs the stream; unicast channels are left alone.
	 */
	public void leaveMulticastGroup() {
		for (UdpChannel channel : channelList) {
			channel.leaveGroup();
		}
	}

	/**
	 * Joins the multicast group again on every channel that left it.
	 */
	public void rejoinMulticastGroup() throws IOException {
		// Only channels with a saved multicast group and no current membership join again; unicast
		// channels are skipped.
		for (UdpChannel channel : channelList) {
			channel.joinGroup();
		}
	}

	/**
	 * Returned as a Source so the caller can link this port's stream into a pipeline.
	 */
	public Source getChannel(int channelNumber) {
		Preconditions.checkArgument(channelNumber < channelList.size());
		return channelList.get(channelNumber);
	}
	
	class UdpChannel extends AbstractSource {
		/**
		 * A datagram longer than this is cut to this length by receive, and the rest of it is
		 * discarded.
		 */
		private static final int BUFFER_SIZE_BYTES = 1536;
		private static final int RCV_BUFFER_SIZE = 1048576; // 1MB
		private DatagramChannel source;
		/**
		 * Empty for unicast channels and after leaveGroup.
		 */
		private Optional<MembershipKey> membershipKey;
		private SelectionKey selectionKey;
		/** Set for multicast channels: what joining the group again needs. */
		private InetAddress multicastGroup;
		private NetworkInterface multicastNic;
		private Optional<String> multicastSource = Optional.empty();
        
		/**
		 * srcHost is only logged; the socket is not connected, so it accepts datagrams from any
		 * sender on the port.
		 */
		UdpChannel(String srcHost, int incomingPort) throws IOException {
			LOG.debug("Binding to {}, connecting to {}", incomingPort, srcHost);
			try (Transaction<IOException> tx = Transaction.begin(IOException.class) ) {
	            this.source = DatagramChannel.open()
	            		.setOption(StandardSocketOptions.SO_REUSEADDR, true)
	            		.setOption(StandardSocketOptions.SO_RCVBUF, RCV_BUFFER_SIZE);
	            tx.registerRollbackAction(Pipeline.CLOSABLE_CLOSE_ACTION, source);

	            // A channel has to be non-blocking before it can be registered with a selector.
	            this.source.configureBlocking(false); // set non-blocking mode
	            source.bind(new InetSocketAddress(incomingPort));
	            this.membershipKey = Optional.empty();
	            // The channel object is attached to its key so the poller can find which channel
	            // to read from.
	            this.selectionKey = source.register(selector, SelectionKey.OP_READ, this);
	            tx.end();
			}
		}
		
        public UdpChannel(Optional<String> srcHost, String multicastAddr, int incomingPort)
                throws IOException {
            LOG.debug("Binding to {}, connecting to {}, mcast {}", incomingPort, srcHost, multicastAddr);
            // No suitable interface fails with IllegalStateException before any socket is opened.
            NetworkInterface nic = NetworkUtils.findMulticastInterface(multicastAddr);
            Preconditions.checkState(nic != null, "Failed to find an appropriate interface for multicast subscription");
            final InetAddress mcast = InetAddress.getByName(multicastAddr);
            try (Transaction<IOException> tx = Transaction.begin(IOException.class) ) {
                this.source =
                        DatagramChannel.open(
                                mcast instanceof Inet4Address ? StandardProtocolFamily.INET : StandardProtocolFamily.INET6)
                                .setOption(StandardSocketOptions.SO_REUSEADDR, true)
                                .setOption(StandardSocketOptions.IP_MULTICAST_IF, nic)
                                .setOption(StandardSocketOptions.SO_RCVBUF, RCV_BUFFER_SIZE);
                tx.registerRollbackAction(Pipeline.CLOSABLE_CLOSE_ACTION, source);

                source.bind(new InetSocketAddress(incomingPort));
                this.multicastGroup = mcast;
                this.multicastNic = nic;
                this.multicastSource = srcHost;
                // With a source host, the join only admits datagrams from that sender; without
                // one, it admits any sender to the group.
                if (srcHost.isPresent()) {
                    this.membershipKey =
                            Optional.of(this.source.join(mcast, nic, InetAddress.getByName(srcHost.get())));
                } else {
                    this.membershipKey = Optional.of(this.source.join(mcast, nic));
                }
                LOG.debug("Membership key {}", this.membershipKey);
                tx.registerRollbackAction(MEMBERSHIP_KEY_DROP_ACTION, membershipKey.get());
                this.source.configureBlocking(false); // set non-blocking mode
                this.selectionKey = this.source.register(selector, SelectionKey.OP_READ, this);
                tx.end();
            }
        }

        /**
         * Synchronized because leave and join can be called from threads other than the poller.
         */
        synchronized void leaveGroup() {
            if (membershipKey.isPresent()) {
                membershipKey.get().drop();
                membershipKey = Optional.empty();
            }
        }

        synchronized void joinGroup() throws IOException {
            // The saved group, interface and source are reused, so a rejoin matches the original
            // join.
            if (multicastGroup != null && !membershipKey.isPresent()) {
                membershipKey = Optional.of(multicastSource.isPresent()
                        ? source.join(multicastGroup, multicastNic, InetAddress.getByName(multicastSource.get()))
                        : source.join(multicastGroup, multicastNic));
            }
        }

        void pullAndPush() throws IOException {
			WrappedBuffer buf = WrappedBuffer.allocateBuffer(BUFFER_SIZE_BYTES);
			ByteBuffer bbuf = buf.getBufferForWrite().nioBuffer(0, BUFFER_SIZE_BYTES);
			// In non-blocking mode, receive writes nothing when no datagram is waiting, so
			// bytesRead is 0 and nothing is pushed; an empty datagram is skipped the same way.
			source.receive(bbuf);
			int bytesRead = bbuf.position();
			if (bytesRead > 0) {
				// The NIO view's position is the datagram length; it becomes the writer index so
				// that only the received bytes are readable.
				buf.getBufferForRead().writerIndex(bytesRead);
				buf.getBufferForRead().readerIndex(0);
				this.pushBuffer(buf);
				LOG.trace("UdpSource received {} bytes on local port {}", bytesRead, source.socket().getLocalPort());
			}
        }
        
        @Override
        public void start() {
        	super.start();
        	UdpSource.this.startParent();
        }
        
        @Override
        public void stop() {
        	super.stop();
        	// Cancelling the key stops the selector from reporting this channel before the socket
        	// is closed.
        	this.selectionKey.cancel();
        	UdpSource.this.stopParent();
        	// The group membership is dropped before the socket is closed.
        	if (this.membershipKey.isPresent()) {
        		this.membershipKey.get().drop();
        	}
        	try {
				this.source.close();
			} catch (IOException e) {
				LOG.info("Failed to close udp source", e);
			}
        }
        
	}
	
	private class PollerRunnable implements Runnable {
		@Override
		public void run() {
			// reads one packet per ready channel on each pass
			while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
				try {
					// isRunning is checked again because a stop may have started while select()
					// was blocking.
					if (selector.select() > 0 && isRunning.get()) {
						Set<SelectionKey> skSet = selector.selectedKeys();
						for (SelectionKey sk : skSet) {
							UdpChannel ch = (UdpChannel)sk.attachment();
							ch.pullAndPush();
						}
						// The selector never removes keys from this set itself, so without the
						// clear the handled keys would be read again on the next pass.
						skSet.clear();
					}
				}
				catch (ClosedChannelException e) {
					LOG.debug("Udp channel shutting down");
					// A closed channel ends the polling loop.
					isRunning.set(false);
				}
				catch (IOException e) {
					LOG.warn("Caught an IOException", e);
				}
				catch (RuntimeException e) {
					LOG.warn("Caught a RuntimeException", e);
					// Rethrowing ends the poller task, and isRunning is left set.
					throw e;
				}
			}
		}
	}

    public int getBasePort() {
        // For the unicast constructor this is the first port of the run that bound; for the
        // multicast one it is the first given port.
        return basePort;
    }

}
