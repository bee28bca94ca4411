/*
 * Forwards each Netty upstream event to the ChatClient.MessageListener given at construction,
 * without adding behaviour. channelConnected passes no arguments, and messageReceived passes only
 * the event.
 */
package com.solbetro.roprocam.wifidevice;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

/**
 * The last handler of ChatClient's pipeline: hands each event to the client's MessageListener.
 */
public class ClientHandler extends SimpleChannelUpstreamHandler
{
    /**
     * Set once, so each handler serves exactly one listener.
     */
    private final ChatClient.MessageListener messageListener;

    public ClientHandler(ChatClient.MessageListener messageListener)
    {
        this.messageListener = messageListener;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
    {
        messageListener.channelConnected();
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e)
    {
        messageListener.channelDisconnected(ctx, e);
    }

    @Override
    public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e)
    {
        messageListener.writeComplete(ctx, e);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
    {
        // Overriding removes Netty's default handling, so the listener alone decides whether to
        // close the channel.
        messageListener.exceptionCaught(ctx, e);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
    {
        // The listener reads the payload from the event itself.
        messageListener.onMessageReceived(e);
    }
}
