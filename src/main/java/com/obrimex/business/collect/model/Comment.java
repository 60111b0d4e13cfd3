/*
 * Plain holder for one comment: commenter name, text, publish time and commenter avatar. Each is a
 * String with a getter and a setter and no checks, so unset fields stay null.
 */
package com.obrimex.business.collect.model;

/**
 * 评论：评论人、内容、发表时间、评论人头像
 */
public class Comment {

	private String username;

	private String content;

	private String publish;

	private String userimg;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPublish() {
		return publish;
	}

	public void setPublish(String publish) {
		this.publish = publish;
	}

	public String getUserimg() {
		return userimg;
	}

	public void setUserimg(String userimg) {
		this.userimg = userimg;
	}
}
