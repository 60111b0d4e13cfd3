/*
 * Shows one business item, passed in as a JSON string in the launching intent, in a list header
 * with its title, time, HTML content and up to three images. For the "experience" type it also
 * shows a comment list below the header, plus like and reply controls. Network calls run on plain
 * worker threads and send their JSON results to the inherited handler as Messages tagged with a
 * what-code, and freshActivityView handles those codes. A detail reload follows a comment commit
 * that does not fail and a like result with code "success", and it refills the same comment list
 * in place.
 */
package com.obrimex.business.collect.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.DataConvertUtils;
import com.torvevio.common.util.HandlerMessageUtil;
import com.torvevio.common.util.PicUtil;
import com.torvevio.common.util.StringUtils;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.business.collect.model.Comment;
import com.obrimex.business.collect.model.ListCommentAdapter;
import com.obrimex.business.collect.service.BusinessServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class BusinessDetailActivity extends ObriMexActivity implements
		View.OnClickListener {

	private int loaded = 0;
	// -----------------控件类----------------
	private TextView txtComCount;
	private TextView txtUpCount;
	private TextView detailTitle; // 标题
	private TextView detailTime; // 发布时间
	private TextView detailContent; // 内容
	private TextView activityTitle; // 浏览详情界面的标题
	
	/**
	 * Inflated on its own and added to the list as its header, so title, content and images scroll
	 * with the comments; its children must be looked up through vHeader, not through the activity.
	 */
	private View vHeader;
	private ImageView detailImg; // 配发的图片
	private ImageView detailImg2; // 配发的图片
	private ImageView detailImg3; // 配发的图片
	protected ImageView editBtn;
	protected View noEditBtn;
	
	private ListView listViewCom;
	private EditText edtComment; // 发表评论的内容

	private Button btnReply; // 发表评论
	
	private View commentLine;
	private LinearLayout commentUpLayer;
	private LinearLayout commentInputLayer;
	
	// ---------------控件关联类-----------------------
	private JSONObject commentTarget;
	private ListCommentAdapter commentAdapter;
	private BusinessServiceImpl businessServiceImpl;
	/**
	 * The same list instance is handed to the adapter, so refreshes clear and refill it rather
	 * than replacing it.
	 */
	private List<Comment> listComment;
	// ---------------------------其他类--------------
	private Intent selfIntent;
	/**
	 * From the "type" extra: "experience" enables comments, "collect" makes the edit button
	 * delete, "solve" only toasts.
	 */
	private String typeValue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_comment);
		// The view lookups must run before setListener and initActivity, which both use the fields
		// set here.
		findViewById();
		setListener();
		initActivity();
	}

	@Override
	protected void findViewById() {
		vHeader = View.inflate(this, R.layout.header_detail_content, null);
		detailTitle = (TextView) vHeader.findViewById(R.id.detail_title);
		detailTime = (TextView) vHeader.findViewById(R.id.detail_time);
		detailContent = (TextView) vHeader.findViewById(R.id.detail_content);
		txtUpCount = (TextView) vHeader.findViewById(R.id.detail_txt_upcount);
		txtComCount = (TextView) vHeader.findViewById(R.id.detail_txt_comcount);
		
		detailImg = (ImageView) vHeader.findViewById(R.id.detail_img);
		detailImg2 = (ImageView) vHeader.findViewById(R.id.detail_img2);
		detailImg3 = (ImageView) vHeader.findViewById(R.id.detail_img3);
		commentLine = vHeader.findViewById(R.id.comment_line);
		commentUpLayer = (LinearLayout) vHeader.findViewById(R.id.comment_up_layer);
		// From here on the views belong to the activity layout, not the header.
		commentInputLayer = (LinearLayout) findViewById(R.id.detail_ll_input);
		
		activityTitle = (TextView) findViewById(R.id.detail_activity_title);
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
		editBtn = (ImageView) findViewById(R.id.detail_edit_btn);
		noEditBtn = findViewById(R.id.detail_noedit_view);
		listViewCom = (ListView) findViewById(R.id.detail_list_comment);
		edtComment = (EditText) findViewById(R.id.detail_edt_comment);
		btnReply = (Button) findViewById(R.id.detail_btn_reply);
	}

	@Override
	protected void setListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		editBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if ("collect".equals(typeValue)) { // 删除收藏
					new AlertDialog.Builder(BusinessDetailActivity.this)
							.setTitle("删除提示框")
							.setMessage("确认删除该数据？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Delete runs off the main thread; the result is
											// posted with the delete what-code so
											// freshActivityView shows the message and closes the
											// screen.
											new Thread(new Runnable() {

												@Override
												public void run() {
													try {
														JSONObject result = businessServiceImpl
																.deleteBusiness(commentTarget
																		.getString("id"));
														Message msg = new Message();
														msg.obj = result;
														msg.what = HandlerMessageUtil.BUSINESS_EXPERIENCE_DELETE_WHAT;
														msg.setTarget(handler);
														handler.sendMessage(msg);
													} catch (Exception e) {
														e.printStackTrace();
														ActivityUtil.show(BusinessDetailActivity.this, getString(R.string.login_exception_msg));
													}
												}
											}).start();
										}
									}).setNegativeButton("取消", null).show();

				} else if ("solve".equals(typeValue)) { // 编辑结果
					Toast.makeText(BusinessDetailActivity.this, "_编辑模式__",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		btnReply.setOnClickListener(this);
		// Returning false leaves the touch unconsumed; the like result arrives through the handler
		// with the up what-code.
		txtUpCount.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				try {
					businessServiceImpl.upComment(appData, handler, commentTarget.getString("id"), "wa_experience_sharing", appData.loginUser.getString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
			}
		});
	}

	@Override
	protected void initActivity() {
		try {
			selfIntent = getIntent();
			businessServiceImpl = new BusinessServiceImpl(selfIntent.getStringExtra("baseUrl"));
			commentTarget = DataConvertUtils.str2Json(selfIntent.getExtras().getString("detail"));
			// The "title" extra is a string resource id, read as an int with -1 as the default.
			activityTitle.setText(selfIntent.getIntExtra("title", -1));
			
			// "img" may be a JSON array of objects holding an "imgs" path, or a single path
			// string. Only array indexes 0 to 2 map to the three image views, and empty paths
			// leave their slot hidden; for example paths ["", "a", "b"] show detailImg2 and
			// detailImg3 only.
			if (!commentTarget.isNull("img")) {
				if (commentTarget.get("img") instanceof JSONArray) {
					JSONArray imgs = (JSONArray)commentTarget.get("img");
					for (int i = 0; i < imgs.length(); i++) {
						String imgPath = (String) imgs.getJSONObject(i).get("imgs");
						
						if (StringUtils.isEmpty(imgPath)) {
							continue;
						}
						
						switch (i) {
						case 0:
							detailImg.setVisibility(View.VISIBLE);
							getContentImg(detailImg, imgPath);
							break;
	
						case 1:
							detailImg2.setVisibility(View.VISIBLE);
							getContentImg(detailImg2, imgPath);
							break;
	
						case 2:
							detailImg3.setVisibility(View.VISIBLE);
							getContentImg(detailImg3, imgPath);
							break;
	
						default:
							break;
						}
					}
				} else if (commentTarget.get("img") instanceof String) {
					String imgPath = (String) commentTarget.get("img");
					if (!StringUtils.isEmpty(imgPath)) {
						getContentImg(detailImg, imgPath);
					}
				}
			}
			
			// optString yields an empty string when the key is missing, so absent fields just show
			// blank.
			detailTitle.setText(commentTarget.optString("title"));
			detailTime.setText(commentTarget.optString("publish"));
			// 内容中的图片在工作线程读取，读完后在主线程显示
			setHtmlText(detailContent, commentTarget.optString("content"), PicUtil.imgGetter);
			
			typeValue = selfIntent.getStringExtra("type");
			// Comment areas appear only for "experience"; the edit button is considered only when
			// the "self" extra is true. For "solve" the icon is set and then the button is hidden
			// again.
			if ("experience".equals(typeValue)) { // 显示评论界面
				commentLine.setVisibility(View.VISIBLE);
				commentUpLayer.setVisibility(View.VISIBLE);
				commentInputLayer.setVisibility(View.VISIBLE);
				
				freshListByData();
			} else if (selfIntent.getBooleanExtra("self", false)) {
				noEditBtn.setVisibility(View.GONE);
				editBtn.setVisibility(View.VISIBLE);
				if ("collect".equals(typeValue)) { // 删除 关闭
					editBtn.setImageResource(R.drawable.button_close_img);
				} else if ("solve".equals(typeValue)) { // 编辑
					editBtn.setImageResource(R.drawable.button_edit_img);
					editBtn.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The header is added before setAdapter, which ListView requires on older Android
		// versions.
		listViewCom.addHeaderView(vHeader);

		listComment = new ArrayList<Comment>();
		
		commentAdapter = new ListCommentAdapter(this, listComment);
		listViewCom.setAdapter(commentAdapter);
	}

	@Override
	protected void freshActivityView(Message msg) {
		try {
			// msg.obj is turned back into text and reparsed, so any object whose toString is JSON
			// works.
			JSONObject result = new JSONObject(msg.obj.toString());

			// A "failure" code shows the server's "result" text whatever the what-code is.
			if (result != null && "failure".equals(result.get("code"))) {
				ActivityUtil.show(this, result.getString("result"));
			} else {
				switch (msg.what) {
				case HandlerMessageUtil.EXPIERENCE_COMMENT_FRESH_LIST_WHAT: // 请求详情结果
					JSONObject detailObj = result.getJSONObject("data");
					
					// org.json returns the text "null" for a JSON null, which is mapped to 0; an
					// "up" of null therefore shows "赞(0)".
					String upNum = detailObj.getString("up");
					
					if ("null".equals(upNum)) {
						upNum = "0";
					}

					txtUpCount.setText("赞("+upNum+")");
					
					// The comment array is reparsed with fastjson into Comment beans; the count
					// label, list contents and cleared input all update only when parsing gives a
					// list.
					List<Comment> listComTemp = JSON.parseArray(
							detailObj.get("comment").toString(),
							Comment.class);
					if (listComTemp != null) {
						txtComCount.setText("评论("+listComTemp.size()+")");
						listComment.clear();
						listComment.addAll(listComTemp);
						commentAdapter.notifyDataSetChanged();
						edtComment.setText("");
					}
					
					break;
				case HandlerMessageUtil.BUSINESS_EXPERIENCE_DELETE_WHAT: //删除收藏的结果
					ActivityUtil.show(this, "删除成功");
					finish();
					break;
				// Reloads the detail only when the like request reports "success".
				case HandlerMessageUtil.BUSINESS_EXPERIENCE_UP_WHAT: //提交评论完成
					if ("success".equals(result.getString("code"))) {
						freshListByData();
					} else {
						ActivityUtil.show(this, result.getString("result"));
					}
					break;
				default:
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_btn_reply: // 提交评论
			// Empty input only shows a hint; otherwise the reply button is disabled before the
			// commit starts.
			if (edtComment.length() > 0) {
				setEventViewDisClickable(btnReply);
				requestCommitComment(commentTarget);
			} else {
				ActivityUtil.show(this, getString(R.string.comment_content_null_msg));
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void freshListByData() {
		// Fetches the detail on a worker thread and hands it to freshActivityView; an exception is
		// only printed, so no message is posted and the list stays as it was.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject joResult = businessServiceImpl
							.detailBusiness(commentTarget.getString("id"));
					Message msg = new Message();
					msg.what = HandlerMessageUtil.EXPIERENCE_COMMENT_FRESH_LIST_WHAT;
					msg.obj = joResult;
					msg.setTarget(handler);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * 提交评论异步请求
	 */
	private void requestCommitComment(final JSONObject target) {
		// Reads the comment text from the worker thread. A null result counts as success and
		// starts another thread for the reload; a "failure" result shows its "result" text.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject commentResult = businessServiceImpl
							.commitComment(
									target.getString("id"),
									"", "1", edtComment.getText()
											.toString(),
									appData.loginUser
											.getString("id"));

					if (commentResult != null && "failure".equals(commentResult.get("code"))) {
						ActivityUtil.show(BusinessDetailActivity.this,
								commentResult.getString("result"));
					} else {
						freshListByData();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
