/*
 * Runs one outbound link to a configured remote gateway: run builds a Netty bootstrap and starts a
 * Timer that, on each tick, either tries to connect while the status is NOT_CONNECTED or sends a
 * service discovery message through the current handler. Connect and close-future listeners flip
 * the status under the write lock. Senders hold the read lock and refuse while not connected. The
 * handler reports each discovery write's outcome back through
 * succeedSendingServiceDiscoveryMessage or failSendingServiceDiscoveryMessage. These feed the time
 * since the message's timestamp into a five-value moving average that getDistance reports. run
 * must be called before any tick can do work, and close stops both the timer and the event loop.
 */
package com.bbn.roger.gateway_chaining.protocol;

import com.bbn.roger.config.RemoteGateway;
import com.bbn.roger.gateway_chaining.data_type.GatewayChainingAdvertisingService;
import com.bbn.roger.gateway_chaining.data_type.GatewayChainingLinkStatus;
import com.bbn.roger.gateway_chaining.data_type.ServiceDiscoveryMessage;
import com.bbn.roger.gateway_chaining.security.SSLContextForClient;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GatewayChainingClient handles outgoing connections to other gateways
 * (gateways whose address and port are configured in the Roger configuration).
 *
 * GatewayChainingClient communicates with the GatewayChainingClientHandler.
 */
public class GatewayChainingClient implements Runnable{

	private static final Logger LOGGER = LoggerFactory.getLogger(
			GatewayChainingClient.class);
	private final String gatewayName; // the name of this gateway instance
	private final RemoteGateway remoteGateway;
	/**
	 * Incremented once per discovery message built here, so the first message carries 1.
	 */
	private final AtomicInteger lastSentMsgSequenceNumber;
	private final List<GatewayChainingAdvertisingService> servicesProvidedByThisGateway;
	/**
	 * Replaced by the channel initializer on every new connection, so sends always go through the
	 * handler of the latest channel.
	 */
	private GatewayChainingClientHandler clientHandler;
	private Timer timer;
	private EventLoopGroup workerGroup;
	private Bootstrap bootstrap;
	private STATUS status;
	public enum STATUS {NOT_CONNECTED, CONNECTED};
	/**
	 * Holds the last five measured delivery times in milliseconds, including penalised failures.
	 */
	private final AverageLastElements averageLastElements = new AverageLastElements(5);
	/**
	 * Stays null until setLinkStatusToSendToRemoteGateway is called; whatever list is held is
	 * placed as-is into each discovery message.
	 */
	private List<GatewayChainingLinkStatus> linkStatusToSendToRemoteGateway;

	/**
	 * Milliseconds before the first timer tick.
	 */
	private static final long INITIAL_DELAY = 100;
	private int broadcastPeriodInMilliseconds;
	private static final int DEFAULT_BROADCAST_PERIOD_IN_MILLISECONDS=10000;
	/**
	 * Write lock is taken where status or the link status list changes; read lock where they are
	 * read to decide on or build a send, so a status flip waits for sends in progress.
	 */
	private final ReentrantReadWriteLock lock;
	private final boolean isSecurityDisable;

	// penalty added to the distance when sending a discovery message fails
	private static final int PENALTY_DISTANCE_IN_MILLISECOND=60000;

	public GatewayChainingClient(String gatewayName, RemoteGateway remoteGateway, List<GatewayChainingAdvertisingService> servicesProvidedByThisGateway) {
		this.gatewayName=gatewayName;
		this.remoteGateway=remoteGateway;
		this.servicesProvidedByThisGateway=servicesProvidedByThisGateway;
		this.lastSentMsgSequenceNumber=new AtomicInteger(0);

		// A configured period in milliseconds wins; a null one falls back to 10000.
		if ( remoteGateway.getBroadcastPeriod()!= null) {
			this.broadcastPeriodInMilliseconds = remoteGateway.getBroadcastPeriod();
		} else {
			this.broadcastPeriodInMilliseconds = DEFAULT_BROADCAST_PERIOD_IN_MILLISECONDS;
		}
		this.status=STATUS.NOT_CONNECTED;

		lock=new ReentrantReadWriteLock();

		isSecurityDisable=remoteGateway.getClientSecurityDisable();
	}

	public void setLinkStatusToSendToRemoteGateway(
			List<GatewayChainingLinkStatus> linkInfo) {
            // Taken as a write lock so a discovery message built under the read lock sees either
            // the old list or the new one, never a change midway.
            lock.writeLock().lock();
            try {
		this.linkStatusToSendToRemoteGateway = linkInfo;
            }
            finally {
                lock.writeLock().unlock();
            }
	}

	public STATUS getStatus() {
            lock.readLock().lock();
            try {
		return status;
	    }
            finally {
                lock.readLock().unlock();
            }
    }

	/**
	 * Reports the moving average of recent delivery times; for example samples 40, 60 and 60050
	 * give 20050.
	 */
	public int getDistance() {
            lock.readLock().lock();
            try {
                Integer averageDistance = averageLastElements.calculateAverage();
                if (averageDistance == null) {
                    // No send has completed yet, so there is no average and a fixed 600000 is
                    // returned.
                    return 600000;
                } else if (averageDistance <= 0) {
                    // Always return 1 instead of 0 or a negative distance
                    return 1;        
                } else {
                    return averageDistance;
                }
            }
            finally {
                lock.readLock().unlock();
            }
    }



	/**
	 * Sets up the client bootstrap and schedules the periodic task that
	 * either connects to the remote gateway or sends it a service discovery message.
	 */
	@Override
	public void run() {
            LOGGER.info("Starting thread on gateway named {}, connecting to remote gateway named {}",
				gatewayName, remoteGateway.getGatewayName());
            workerGroup = new NioEventLoopGroup();

            bootstrap=new Bootstrap();
            bootstrap.group(workerGroup);
            bootstrap.channel(NioSocketChannel.class);
            bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
            // Runs for each new connection and builds a fresh handler and pipeline: the optional
            // SSL handler first, then both encoders, with the handler last. A write issued from
            // the handler therefore passes the encoders before any SSL handler at the head.
            bootstrap.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    clientHandler = new GatewayChainingClientHandler(
                        gatewayName,remoteGateway,GatewayChainingClient.this);
                    ChannelPipeline pipeline = ch.pipeline();
                    if (!isSecurityDisable) {
                        SSLContextForClient mySSLContextForClient = new SSLContextForClient(remoteGateway);
                        SslContext sslCtx = mySSLContextForClient.createSslContext();
                        // The remote host and port are handed to the SSL engine along with the
                        // context built from the remote gateway's settings.
                        pipeline.addLast("ssl", sslCtx.newHandler(ch.alloc(),
                            remoteGateway.getAddress(),
                            remoteGateway.getPort()));
                    }
                    // Each encoder only takes its own message type and passes other objects on, so
                    // one pipeline carries both kinds.
                    pipeline.addLast(new ServiceDiscoveryMessageEncoder(),
                                        new DataMessageEncoder(),
                                        clientHandler
                                    );
                }
            });

            // Start the client.
            // Periodically try to connect to the remoteGateway until
            // connected, then periodically send service discovery messages.
            timer = new Timer();
            // The first tick runs after 100 ms, then each later tick a broadcast period after the
            // previous one, all on the Timer's single thread.
            timer.schedule(new DoConnectOrSendMessageToRemoteGatewayTask(), INITIAL_DELAY, broadcastPeriodInMilliseconds);
	}

	public void close(){
            // Either field is still null if run was never called, so each is checked before use.
            if ( timer != null){
                timer.cancel();
            }
            if ( workerGroup != null){
                workerGroup.shutdownGracefully();
            }
	}

	private class DoConnectOrSendMessageToRemoteGatewayTask extends TimerTask{
		@Override
		public void run() {
			try{
				// An exception escaping a TimerTask kills the Timer thread and ends all later
				// ticks, so everything is caught and logged here.
				doConnectOrSendServiceDiscoveryMessage();
			}catch(Exception e){
				LOGGER.error("Error while sending an automatic service discovery message",e);
			}
		}
	}

	private void doConnectOrSendServiceDiscoveryMessage() {
		// The status decides the action for this tick: connect while NOT_CONNECTED, otherwise send
		// a discovery message.
		if ( status == STATUS.NOT_CONNECTED){
			doConnect();
		}else{
                    sendServiceDiscoveryMessageForThisGateway();
                }
	}

	private void doConnect(){
		if ( LOGGER.isDebugEnabled() ){
			LOGGER.debug("On gateway named {}: attempt to connect to remote gateway named {}", gatewayName, remoteGateway.getGatewayName() );
		}
		String host = remoteGateway.getAddress();
		int port = remoteGateway.getPort();
		// Connection is asynchronous; the status is set only by the listener below when the
		// attempt completes.
		final ChannelFuture channelFuture= bootstrap.connect(host, port); // connect is asynchronous
		// attach a listener that detect that the connection succeed or fail
		channelFuture.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future)
					throws Exception {
				lock.writeLock().lock();
                                try {
                                    if (!future.isSuccess()) {
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug("On gateway named {}: unable to connect to remote gateway named {}",
                                                    gatewayName, remoteGateway.getGatewayName());
                                        }
                                        // close channel
                                        future.channel().close();
                                        // A failed attempt leaves NOT_CONNECTED, so the next tick
                                        // retries.
                                        status = STATUS.NOT_CONNECTED;
                                    } else {
                                        LOGGER.info("On gateway named {}: connection established to remote gateway named {}",
                                                gatewayName, remoteGateway.getGatewayName());
                                        // since we have the channel
                                        // add a listener to detect close and perform
                                        // some action if the connection is lost
                                        final Channel channel = future.channel();
                                        // When this channel later closes, its close-future
                                        // listener resets the status, so the timer goes back to
                                        // reconnecting.
                                        addCloseDetectListener(channel);
                                        status = STATUS.CONNECTED;
                                    }
                                } finally {
                                    lock.writeLock().unlock();
                                }
			}

			private void addCloseDetectListener(final Channel channel) {
				channel.closeFuture().addListener( new ChannelFutureListener() {
					// This is called when the connection is lost
					@Override
					public void operationComplete(ChannelFuture future)
							throws Exception {
						lock.writeLock().lock();
                                                try {
                                                    status = STATUS.NOT_CONNECTED;
                                                    LOGGER.info("On gateway named {}: connection lost to remote gateway named {}",
                                                            gatewayName, remoteGateway.getGatewayName() );
                                                } finally {
                                                    lock.writeLock().unlock();
                                                }
					}
				});
			}
		});
		// we wait for the connection
		try{
			// Blocks the timer thread until this attempt completes, so the next tick starts only
			// after it; an interrupt just ends the wait.
			channelFuture.await();
		}catch(InterruptedException e1){
		}
	}

	private void sendServiceDiscoveryMessageForThisGateway() {
            lock.readLock().lock();
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("On gateway named {}: sending discovery message to remote gateway named {}",
					gatewayName, remoteGateway.getGatewayName() );
                }
                // Prepare first a message to send to remote gateway
                ServiceDiscoveryMessage msg = new ServiceDiscoveryMessage();
                msg.setSrcGateway(gatewayName);
                // incrementAndGet makes numbers start at 1 and never repeat within this client.
                msg.setSequenceNumber(lastSentMsgSequenceNumber.incrementAndGet());
                // The send time as a decimal string of epoch milliseconds; the success and failure
                // callbacks parse it back to measure the delay.
                msg.setTimestamp(String.valueOf(System.currentTimeMillis()));
                msg.setGatewayChainingAdvertisingServices(servicesProvidedByThisGateway);
                // The received-gateways list starts out holding only this gateway's own name.
                msg.setReceivedGateways(Arrays.asList(new String[]{gatewayName}));
                msg.setGatewayChainingLinkStatuses(linkStatusToSendToRemoteGateway);

                // Send the message over the TCP socket
                // note that during this call, a listener is installed
                // on this sending operation and therefore if the
                // sending operation fails, the method
                // failSendingServiceDiscoveryMessage(msg) is called
                clientHandler.sendServiceDiscoveryMessage(msg);
            } finally {
                lock.readLock().unlock();
            }
	}

	public void succeedSendingServiceDiscoveryMessage(ServiceDiscoveryMessage msg) {
            // Called from the write listener; for example a timestamp of 1000 and completion at
            // 1040 add a 40 ms sample. The average's own synchronisation covers this, since the
            // client lock is not taken.
            long sendTime=Long.parseLong(msg.getTimestamp());
            long completeTime=System.currentTimeMillis();
            long timeNeeded = completeTime-sendTime;
            int distance= (int)timeNeeded;
            averageLastElements.add(distance);
	}

	public void failSendingServiceDiscoveryMessage(ServiceDiscoveryMessage msg) {
            long sendTime=Long.parseLong(msg.getTimestamp());
            long completeTime=System.currentTimeMillis();
            long timeNeeded = completeTime-sendTime;
            // The same delay plus a 60000 ms penalty; the 1040 example becomes 60040.
            int distance= (int)timeNeeded+PENALTY_DISTANCE_IN_MILLISECOND;
            averageLastElements.add(distance);
	}

	public boolean forwardServiceDiscoveryMessage(ServiceDiscoveryMessage msg) throws Exception {
            lock.readLock().lock();
            try {
                // Returns false without writing while not connected; true only means the write was
                // handed to the channel, not that it arrived.
                if (status != STATUS.CONNECTED) {
                    return false;
                }
                clientHandler.forwardServiceDiscoveryMessage(msg);
                return true;
            } finally {
                lock.readLock().unlock();
            }
	}

	public boolean sendGatewayChainingDataMessage(DataMessage msg) throws Exception {
            lock.readLock().lock();
            try {
                // Takes the same path as forwardGatewayChainingDataMessage below: a status check,
                // then the handler's data send.
                if (status != STATUS.CONNECTED) {
                    return false;
                }
                clientHandler.sendGatewayChainingDataMessage(msg);
                return true;
            } finally {
                lock.readLock().unlock();
            }
	}

	public boolean forwardGatewayChainingDataMessage(DataMessage msg) throws Exception {
            lock.readLock().lock();
            try {
                if (status != STATUS.CONNECTED) {
                    return false;
                }
                clientHandler.sendGatewayChainingDataMessage(msg);
                return true;
            } finally {
                lock.readLock().unlock();
            }
	}
}
