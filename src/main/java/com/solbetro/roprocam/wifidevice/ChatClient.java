/*
 * Keeps one Netty TCP client connection to a host and port, and writes text or raw bytes to it.
 * start() begins an asynchronous connect and stores its future. Each send waits on that future,
 * takes its channel and writes, so a send must follow start(). The pipeline's encoder turns
 * outgoing Strings into buffers, while byte arrays are wrapped by the send itself. closeChannel()
 * ends the connection and its thread pools, and start() calls it before reconnecting.
 */
package com.solbetro.roprocam.wifidevice;

import android.util.Log;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.logging.InternalLogLevel;

public class ChatClient
{
    private final int maxFrameLength = 1024;
    private Channel channel = null;
    private ChannelFuture future = null;
    private ClientBootstrap bootstrap = null;

    /**
     * Callbacks the caller supplies to start(); the same listener instance is given to the
     * ClientHandler of every pipeline that bootstrap builds.
     */
    public interface MessageListener
    {
        void channelConnected();

        void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e);

        void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e);

        void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e);

        void onMessageReceived(final MessageEvent e);
    }

    public ChatClient()
    {

    }

    /**
     * Returns false while no channel is cached; otherwise it returns Netty's live connected state
     * of that channel.
     */
    public Boolean isConnect()
    {
        if (this.channel == null)
        {
            return false;
        }
        return this.channel.isConnected();
    }

    public void sendMessage(String message)
    {

        // Blocks until the connection attempt from start() ends, so start() must have been called
        // first. Only a send assigns the channel, so isConnect() sees none before the first send.
        this.channel = this.future.awaitUninterruptibly().getChannel();
        this.channel.write(message);
    }

    public void sendMessage(byte[] msg)
    {

        this.channel = this.future.awaitUninterruptibly().getChannel();
 
        // The dynamic buffer grows to fit, so all of msg is copied in; the StringEncoder passes
        // buffers through untouched because it only encodes Strings.
        ChannelBuffer channelBuffer = ChannelBuffers.dynamicBuffer();
        channelBuffer.writeBytes(msg);

        int len = msg.length;
        // Only arrays over 200 bytes are logged, which also keeps the 12 head and 12 tail indices
        // in range and apart; for 300 bytes it prints indices 0–11 and 288–299.
        if(len > 200)
        {
	        // %x prints a negative byte as its unsigned value, so -1 shows as ff and 16 shows as
	        // 10.
	        String str = String.format(".......%x-%x-%x-%x-%x-%x-%x-%x-%x-%x-%x-%x.....%x-%x-%x-%x-%x-%x-%x-%x-%x-%x-%x-%x",
	        		msg[0],
	        		msg[1],
	        		msg[2],
	        		msg[3],
	        		msg[4],
	        		msg[5],
	        		msg[6],
	        		msg[7],
	        		msg[8],
	        		msg[9],
	        		msg[10],
	        		msg[11],
	        		msg[len -12],
	        		msg[len -11],
	        		msg[len -10],
	        		msg[len -9],
	        		msg[len -8],
	        		msg[len -7],
	        		msg[len -6],
	        		msg[len -5],
	        		msg[len -4],
	        		msg[len -3],
	        		msg[len -2],
	        		msg[len -1]
	        		);        
	        Log.e("ChatClient",str);
        }

        // The write is queued asynchronously and the method returns without waiting for it.
        this.channel.write(channelBuffer);

    }

    public void start(String host, int port, final MessageListener messageListener) throws Exception
    {
    	
        // Each call builds a new bootstrap with its own two thread pools; closeChannel() releases
        // them, and a new start() first ends the connection of the one before.
        closeChannel();
        bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
            Executors.newCachedThreadPool(),
            Executors.newCachedThreadPool()));

        bootstrap.setPipelineFactory(new ChannelPipelineFactory()
            {
                public ChannelPipeline getPipeline() throws Exception
                {
                    ChannelPipeline pipeline = Channels.pipeline();
                    // Writes travel from the last handler to the first, so they pass the encoder
                    // before the logger, and the logger sees encoded buffers.
                    pipeline.addLast("logging", new LoggingHandler(InternalLogLevel.INFO));
                    pipeline.addLast("encoder", new StringEncoder());
                    pipeline.addLast("handler", new ClientHandler(messageListener));
                    return pipeline;
                }
            });
        // Returns at once with a pending future, though building the InetSocketAddress resolves
        // the host name first and can block on lookup.
        this.future = bootstrap.connect(new InetSocketAddress(host, port));
    }
    
    public void closeChannel(){
    	if( this.future != null){
    		// Closes the channel even if the connect is still pending, and waits for the close;
    		// releaseExternalResources then shuts down both executor pools.
    		this.future.getChannel().close().awaitUninterruptibly();
    		this.bootstrap.releaseExternalResources();
    	}
    }
        
}
