/* Stand-in for the proprietary message-channel protocol library (not served by any registry): base type of a
 * message packet; the app only passes it to and from BaseFragment.sendForResp. */
package net.zdsoft.weixinserver.message.common;

/**
 * 消息包的基类。
 */
public abstract class AbstractMessage {
}
