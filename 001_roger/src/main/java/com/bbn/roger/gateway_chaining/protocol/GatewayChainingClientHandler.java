/*
 * Sits last in each client pipeline and keeps the context it receives when the channel becomes
 * active. It uses that context to write discovery and data messages toward the encoders. Discovery
 * sends report each write's outcome back to the owning GatewayChainingClient, which turns it into
 * a distance sample. Forwarded discovery messages and data messages only log the outcome. Until
 * the channel is active, every send logs an error and drops the message; inbound data is only
 * logged.
 */
package com.bbn.roger.gateway_chaining.protocol;

import com.bbn.roger.config.RemoteGateway;
import com.bbn.roger.gateway_chaining.data_type.ServiceDiscoveryMessage;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayChainingClientHandler extends ChannelInboundHandlerAdapter{

	private static final Logger LOGGER =
			LoggerFactory.getLogger(GatewayChainingClientHandler.class);

	/**
	 * Stays null until channelActive runs; every send method checks it first.
	 */
	private ChannelHandlerContext ctx; // received from channelActive event

	private final String gatewayName;
	private final RemoteGateway remoteGateway;
	private final GatewayChainingClient gatewayChainingClient;

	public GatewayChainingClientHandler(String gatewayName,
			RemoteGateway remoteGateway,GatewayChainingClient gatewayChainingClient) {
		this.gatewayName=gatewayName;
		this.remoteGateway=remoteGateway;
		this.gatewayChainingClient=gatewayChainingClient;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		this.ctx=ctx;
	}

	public void sendServiceDiscoveryMessage(final ServiceDiscoveryMessage msg){
		if ( ctx != null){
			// Writing through this handler's context sends the message toward the pipeline head,
			// through the encoders and any SSL handler.
			ChannelFuture channelFuture = ctx.writeAndFlush(msg);
			channelFuture.addListener(new ChannelFutureListener(){
				@Override
				public void operationComplete(ChannelFuture future)
						throws Exception {
					if ( !channelFuture.isSuccess() ){
						LOGGER.info("On gateway client {}: Send failed to remote gateway: {}",gatewayName, remoteGateway.getGatewayName(), channelFuture.cause());
						// A failed write still yields a sample, with the penalty the client adds
						// to it.
						gatewayChainingClient.failSendingServiceDiscoveryMessage(msg);
					}else{
						if ( LOGGER.isDebugEnabled() ){
							LOGGER.debug("On gateway client {}: Send succesfully to remote gateway: {}",gatewayName, remoteGateway.getGatewayName() );
						}
						// The success sample is taken at write completion, so it measures local
						// send time plus the time the message waited.
						gatewayChainingClient.succeedSendingServiceDiscoveryMessage(msg);
					}
				}
			});
		}else{
			LOGGER.error("ctx is not yet initialized");
		}
	}

	public void forwardServiceDiscoveryMessage(final ServiceDiscoveryMessage msg){
		if ( ctx != null){
			// Unlike the send above, the outcome here is only logged and does not change the
			// distance.
			ChannelFuture channelFuture = ctx.writeAndFlush(msg);
			channelFuture.addListener(new ChannelFutureListener(){
				@Override
				public void operationComplete(ChannelFuture future)
						throws Exception {
					if ( !channelFuture.isSuccess() ){

						LOGGER.info("On gateway client {}: Forward discovery message failed to remote gateway: {}",gatewayName, remoteGateway.getGatewayName(), channelFuture.cause());
					}else{
						if ( LOGGER.isDebugEnabled() ){
							LOGGER.debug("On gateway client {}:  Forward discovery message succesfully to remote gateway: {}",gatewayName, remoteGateway.getGatewayName() );

						}
					}
				}
			});
		}else{
			LOGGER.error("ctx is not yet initialized");
		}
	}

	public void sendGatewayChainingDataMessage(final DataMessage msg) {
		if ( ctx != null ){
			// Data writes are not measured; the outcome is only logged.
			final ChannelFuture channelFuture = ctx.writeAndFlush(msg);
			channelFuture.addListener(new ChannelFutureListener(){

				@Override
				public void operationComplete(ChannelFuture future)
						throws Exception {
					if ( !channelFuture.isSuccess() ){
						LOGGER.info("On gateway client {}: Send data failed to remote gateway: {}",gatewayName, remoteGateway.getGatewayName(), channelFuture.cause());
					}else{
						if ( LOGGER.isDebugEnabled() ){
							LOGGER.debug("On gateway client {}: Send data succesfully to remote gateway: {}",gatewayName, remoteGateway.getGatewayName() );
						}
					}
				}
			});
		}else{
			LOGGER.error("ctx is not yet initialized");
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg)
                throws Exception {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Client received data: {}", msg);
            }
	}

}
