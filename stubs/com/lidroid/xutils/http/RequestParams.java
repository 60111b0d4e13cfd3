/* Stand-in for xUtils 2's RequestParams: form fields and files, sent by HttpUtils as multipart/form-data. */
package com.lidroid.xutils.http;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class RequestParams {

	/** 按添加顺序：值为 String 或 File */
	private final List<Object[]> bodyParams = new ArrayList<Object[]>();

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new Object[] { name, value == null ? "" : value });
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.add(new Object[] { name, file });
	}

	/** multipart/form-data 请求体：文本为 UTF-8，文件带文件名 */
	public HttpEntity getEntity() {
		// The body is always multipart/form-data, even when only text fields were added. xUtils
		// sends URL-encoded form data when no file is present.
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.RFC6532);
		builder.setCharset(StandardCharsets.UTF_8);
		ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
		for (Object[] param : bodyParams) {
			String name = (String) param[0];
			if (param[1] instanceof File) {
				File file = (File) param[1];
				builder.addBinaryBody(name, file, ContentType.DEFAULT_BINARY, file.getName());
			} else {
				builder.addTextBody(name, (String) param[1], text);
			}
		}
		return builder.build();
	}
}
