/*
 * Shows the logged-in user's books from the server that are not yet stored as full books, and
 * downloads one on request. onActivityCreated fetches the list on a worker thread, falling back to
 * an encrypted copy on storage, and keeps only rows that checkIsDownloaded rejects. A row's button
 * opens a confirm dialog that clears any matching library entry or files and calls
 * sendRequestForTryRead(2). That method fetches book details and a permission check; download()
 * then saves the book and returns to MainActivity. If the server refuses, message 10 offers
 * payment through go2Alipay, and its result (message 1001) leads back to download(). The steps
 * share the fields bookid, book, type and msgStr and the CommonCache globals, above all
 * isDownloadRunning.
 */
package com.soltazo.android.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.lib.AlipayHelper;
import com.alipay.android.lib.BaseHelper;
import com.alipay.android.lib.MobileSecurePayHelper;
import com.alipay.android.lib.MobileSecurePayer;
import com.alipay.android.lib.ResultChecker;
import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.cache.URLConfig;
import com.soltazo.android.entity.BookList;
import com.soltazo.android.utils.AESHelper;
import com.soltazo.android.utils.CustomerHttpClient;
import com.soltazo.android.utils.FileTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.util.Alert;
import org.geometerplus.android.util.ImageHelper;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Unload extends Fragment {
	
	private View view;
	private ListView listView;
	/**
	 * Filled on the worker thread before any adapter exists; the adapter created afterwards keeps
	 * a reference to this same list.
	 */
	private List<BookList> booklist;
	private BookAdapter adapter;
	/**
	 * One holder is shared by all rows; getView reassigns it for each row before using it.
	 */
	private ViewHolder holder;
	
	private int bookCount;
	private FileTools fileTools;
	String response;
	
	Book book;
	/**
	 * Set only inside the loop over CommonCache.allBooks in the confirm handler, so with an empty
	 * library it keeps the value from the previous tap.
	 */
	private boolean inLibrary = false;
	
	private BookStoreActivity.FileUtils fileUtils = new BookStoreActivity.FileUtils();
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent the third argument has no effect, and the inflated root itself is
		// returned.
		view=inflater.inflate(R.layout.fragment_unload, null, true);
		return view;
	}

	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The list view is looked up here because onActivityCreated, which fills it, runs after
		// onViewCreated.
		listView = (ListView) view.findViewById(R.id.lv_allbooks_b);
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Created before the thread starts, because the thread both reads the cached list and
		// saves a new one through it.
		fileTools = new FileTools(getActivity());
		
		// A fresh list on each call; the worker thread appends to it and the main thread reads it
		// only after the post below.
		booklist = new ArrayList<BookList> ();
		
		// When the user is not logged in, the list stays empty and the login screen is started
		// with returnType 7, which brings the user back here after login.
		if(CommonCache.curUserInfo.getIsLogin()){
			// Final so the anonymous thread can capture it.
			final String userid = CommonCache.curUserInfo.getUserId();
			if(userid != null){
				Log.v("xxx", "当前登陆用户的id：    "+userid);
			}
			// 网络请求放在子线程，取完后在主线程显示列表
			new Thread(){
				public void run(){
					JSONObject jsonObject = new JSONObject();
					try{
						// The list is asked from the server on every visit, so a new purchase shows up;
						// the copy saved on storage is read only when the server does not answer.
						String response = CustomerHttpClient.get(URLConfig.menu_top_allBooks + "page=" + "1" + "&" 
								   + "pagesize=" + "1000" + "&" + "type=ys" + "&" + "uid=" + userid);
						if(response == null){
							Log.v("xxx", "网络获取失败，读取本地保存的列表");
							String encrypted = fileTools.readByPath(fileTools.DirPath + "BookList");
							response = AESHelper.decrypt(encrypted, AESHelper.pubKey);
						}
						JSONObject result = new JSONObject(response);
						// Any sys_code other than "1" (case ignored) skips parsing and saving, so
						// the empty list is shown with no message.
						if (result.getString("sys_code").equalsIgnoreCase("1")){
							// totalcount is stored, but the loop walks the item array's real
							// length.
							bookCount = Integer.parseInt(result.getString("totalcount"));
							JSONArray array= result.getJSONArray("item");
							for(int i = 0;i < array.length();i++){
								// getString throws JSONException when a key is missing, which ends
								// the loop; rows added before that point stay in the list.
								JSONObject object = array.getJSONObject(i);
								String bookinfoid = object.getString("bookinfoid");
								String cover = object.getString("cover");
								String bookname = object.getString("bookname");
								String author = object.getString("author");
								String btime = object.getString("btime");
								String endbook = object.getString("endbook");
								BookList bookList = new BookList(bookinfoid, cover, bookname, author, btime, endbook);
						
								// Keeps a row unless CommonCache.allBooks holds a full-book entry
								// with the same name, case ignored; a title that is present only
								// as a trial still shows.
								boolean isDownload = checkIsDownloaded(bookname, 2);
								if(!isDownload){
									booklist.add(bookList);
								}
							}
							// Only a reply that passed the check is saved, stored encrypted and decrypted
							// again on the next read.
							String saveStr = AESHelper.encrypt(response, AESHelper.pubKey);
							fileTools.saveToSDCard("BookList", saveStr);
						}
					} catch (JSONException | RuntimeException e) {
						// 列表数据有误（含本地列表无法解密）时提示
						e.printStackTrace();
						// Message 1 shows the "server busy" toast. The post below still runs, so
						// an empty or partly filled list is shown.
						msgHandler.sendEmptyMessage(1);
					} catch (IOException e) {
						// A read failure sends no message; the list is shown with whatever was
						// parsed.
						e.printStackTrace();
					}finally{
						jsonObject = null;
						System.gc();
					}
					// msgHandler is bound to the looper of the thread that built the fragment, so
					// this runnable runs there, where view calls are allowed.
					msgHandler.post(new Runnable(){
						public void run(){
							adapter = new BookAdapter(getActivity(), booklist);
							listView.setAdapter(adapter);
							int headerViewsCount = listView.getHeaderViewsCount();
							Log.v("xxx", "HeaderViewsCount:    "+headerViewsCount);
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
								}
							});
						}
					});
				}
			}.start();
		}else{
			adapter = new BookAdapter(getActivity(), booklist);
			listView.setAdapter(adapter);
			CommonCache.returnType = 7;
			Toast.makeText(getActivity(), "您尚未登录，请登录", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(getActivity(), UserLoginActivity.class);
			startActivity(intent);
		}
	}
	
	
	/**
	 * Shows the rows of the list it was given. It relies on the fragment's holder field and on
	 * checkIsDownloaded.
	 */
	public class BookAdapter extends BaseAdapter{
        Context context;
        List<BookList> list;
        
        public BookAdapter(Context context,List<BookList> list){
           this.context=context;
           this.list=list;
        }

        @Override
        public int getCount() {
           return list.size();
        }

        @Override
        public BookList getItem(int position) {
           return list.get(position);
        }

        @Override
        public long getItemId(int position) {
           // The row id is the item's hashCode rather than its position.
           return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           // A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
           // happen only when a row is first inflated.
           View view = convertView;
           if(view==null){
              view=LayoutInflater.from(context).inflate(R.layout.item_allbooks, parent, false);
              //利用View的tag,将ViewHolder和View绑定
              holder=new ViewHolder();
              holder.iv_cover = (ImageView) view.findViewById(R.id.iv_cover);
              holder.bt_load = (Button) view.findViewById(R.id.bt_load);
              holder.tv_bookauther = (TextView) view.findViewById(R.id.tv_bookauther);
              holder.tv_booktime = (TextView) view.findViewById(R.id.tv_booktime);
              holder.tv_bookname = (TextView) view.findViewById(R.id.tv_bookname);
              holder.rl_bought = (RelativeLayout) view.findViewById(R.id.rl_bought);
              view.setTag(holder);
              
           }else{
              //取出储存在view的viewholder
              holder=(ViewHolder) view.getTag();
              
           }
           // Final so the click listeners below capture this row's item and not whichever row the
           // view shows later.
           final BookList item = getItem(position);
           //设置封面
           ImageHelper.setShowImage(getActivity(), item.getCover(), holder.iv_cover);
           String name = item.getBookname();
           String auther = item.getAuthor();
           String time = item.getBtime();
           // Names longer than 9 characters are cut to the first 8 plus "..."; a 10-character name
           // shows 8 characters and the dots, and a 9-character name shows whole.
           if(name.length()>9){
        	   String tempName = name.substring(0, 8);
        	   holder.tv_bookname.setText(tempName+"...");
           }else{
        	   holder.tv_bookname.setText(name);
           }
           
           // Authors longer than 12 characters become the first 11 plus "...".
           if(auther.length()>12){
        	   String tempAuther = auther.substring(0, 11);
        	   holder.tv_bookauther.setText(tempAuther+"...");
           }else{
        	   holder.tv_bookauther.setText(auther);
           }
           holder.tv_booktime.setText(time);
           // Checked again on every redraw, so a book whose full copy was added to
           // CommonCache.allBooks after loading shows the downloaded background and label.
           boolean isDownloaded = checkIsDownloaded(name, 2);
           holder.bt_load.setBackgroundResource(isDownloaded?R.drawable.b_unload:R.drawable.b_load);
           holder.bt_load.setText(isDownloaded?"已\n下\n载":"下\n载");
           
           // A new listener is set on each bind so it refers to this row's item; the button stays
           // clickable in both states.
           holder.bt_load.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The custom layout is put into the dialog's window only after show(), because
					// AlertDialog installs its own layout when it is first shown and would replace
					// content set earlier.
					View view = LayoutInflater.from(context).inflate(R.layout.dialog_down, null);
					final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
					// The dialog cannot be cancelled, so it only closes when the user taps one of
					// its buttons.
					dialog.setCancelable(false);
					dialog.show();
					
					Window window = dialog.getWindow();
					window.setContentView(view);

					Button button_yes = (Button) view.findViewById(R.id.bt_dialog_yes);
					button_yes.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String curBookId = item.getBookinfoid();
							Message msg = new Message();
							msg.what = 100;
							Bundle bundle = new Bundle();
							bundle.putString("curBookId", curBookId);
							Log.v("xxx", "curBookId---------->"+curBookId);
							msg.setData(bundle);
							msgHandler.sendMessage(msg);
							// 消息是异步处理的，这里直接更新当前图书id
							bookid = curBookId;
							Log.v("xxx", "当前position的图书编号："+bookid);
							// isDownloadRunning is set to true in backToMain and cleared by
							// handler messages 3, 4, 8 and 11, so only one download runs at a
							// time.
							boolean isRunning = CommonCache.isDownloadRunning;
							if(!isRunning){
								dialog.dismiss();
								// The name the server uses for this book's part file; for bookid
								// "123" it is "123_v.epub".
								String webPartbook = bookid + "_v.epub";
								Log.v("xxx", "webPartbook : "+ webPartbook);
								// Looks for the first library entry with that part file name.
								// Every other entry sets inLibrary to false, and the loop breaks
								// right after the matching entry is handled.
								for(Book books : CommonCache.allBooks){
									// The name must be a bare file name before it is passed to any
									// file call.
									if(!webPartbook.equals(books.getPartbook()) || !isPlainFileName(webPartbook)){
										inLibrary = false;
									}else{
										Log.v("xxx", "存在数据库里 --");
										// With a copy under "2" and an endbook, nothing is
										// downloaded and message 102 asks the user to delete
										// first. Every other branch removes the record or files
										// and starts the download.
										boolean exsit = fileUtils.isFileExsit2(books.getPartbook(),"2");
										if(exsit){
											// Only a null endbook counts as not full here, while
											// checkIsDownloaded also treats an empty one that way.
											if(books.getEndbook() != null){
												Log.v("xxx", "数据库存在 ， 而且记录的是全本 ， 那么不下载");
												inLibrary = true;
												msgHandler.sendEmptyMessage(102);
											}else{
												Log.v("xxx", "数据库存在 ， 且记录的 不是 全本 ， 那么删除所有 ，然后下载");
												fileUtils.isFileExsitDelete2(books.getPartbook(), "2");
												fileUtils.isFileExsitDelete2(books.getPartbook(), "1");
												inLibrary = true;
												Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY);
												Log.v("xxx","----可以执行下载任务----");
												// Starts the book-info request; bookStoreUrl is
												// cleared right after, and backToMain later sets it
												// again from bookDetailUrl.
												sendRequestForTryRead(2);
												CommonCache.bookStoreUrl = null;
											}
										}else{
											boolean exsit2 = fileUtils.isFileExsit2(books.getPartbook(),"1");
											if(exsit2){
												Log.v("xxx", "数据库存在 ， 存在试读 , 删除后 进行下载");
												inLibrary = true;
												// Unlike the other two branches, this one deletes no
												// files through fileUtils; the library removal mode
												// covers the disk as well.
												Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY_AND_DISK);
												Log.v("xxx","----可以执行下载任务----");
												sendRequestForTryRead(2);
												CommonCache.bookStoreUrl = null;
											}else{
												Log.v("xxx", "数据库存在 ，没有试读 ，删除数据库记录，  然后才下载");
												Library.Instance().removeBook(books, Library.REMOVE_FROM_LIBRARY);
												fileUtils.isFileExsitDelete2(books.getPartbook(), "2");
												fileUtils.isFileExsitDelete2(books.getPartbook(), "1");
												inLibrary = true;
												Log.v("xxx","----可以执行下载任务----");
												sendRequestForTryRead(2);
												CommonCache.bookStoreUrl = null;
											}
										}
										break;
									}
								}
								// Reached when no library entry matched. The download flag is
								// checked again, leftover files of that name are deleted, and the
								// download starts.
								if(!inLibrary&&!CommonCache.isDownloadRunning){
									Log.v("xxx", "不在数据库中 ，无论本地是否存在 , 直接删除 ， 然后下载");
									if(isPlainFileName(webPartbook)){
										fileUtils.isFileExsitDelete2(webPartbook, "2");
										fileUtils.isFileExsitDelete2(webPartbook, "1");
									}
									Log.v("xxx","----可以执行下载任务----");
									sendRequestForTryRead(2);
									CommonCache.bookStoreUrl = null;
								}
							}else{
								// While another download runs, message 21 shows a toast and the
								// dialog closes without doing anything.
								Message msga = msgHandler.obtainMessage();
				    			msga.what = 21;
				    			msgHandler.sendMessage(msga);
				    			dialog.dismiss();
							}
						}
					});
					Button button_no = (Button) view.findViewById(R.id.bt_dialog_no);
					button_no.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			});
           return view;
 
        }
 
     }
	  
	/**
	 * Opens a blocking HTTP connection, so it must run off the main thread. It returns null when
	 * an IOException occurs or when decoding produces no bitmap, and the connection is always
	 * closed in the finally block.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			Log.e("src", src);
			URL url = new URL(src);
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
			Log.e("Bitmap", "returned");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Exception", e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return bitmap;
	}
	
	/**
	 * Caches a row's child views so getView does not search for them again when the row is reused.
	 */
	class ViewHolder{
		  ImageView iv_cover;
		  Button bt_load;
		  TextView tv_bookname;
		  TextView tv_bookauther;
		  TextView tv_booktime;
		  RelativeLayout rl_bought;
	}
	/**
	 * Set by sendRequestForTryRead and read by download() to choose between the part file and the
	 * full file.
	 */
	int type = 2;
	int bookFileTotalSize=0; //总进度
	int bookFileCurSize=0;   //下载的进度
	/**
	 * The payment progress dialog; it is replaced in go2Alipay and closed when result 1001
	 * arrives.
	 */
	private ProgressDialog mProgress = null;
	
	/**
	 * Written by the confirm button and by message 100, and read by sendRequestForTryRead and
	 * go2Alipay.
	 */
	String bookid;
    /**
     * The value returned by execTack is passed to handUI, which starts download() only when it is
     * true.
     */
    private void sendRequestForTryRead(final int type) {
		this.type = type;
    	// A new Book for each request; for type 2 it is replaced below by a library lookup.
    	book = new Book();
    	Alert.dialogTask(getActivity(), "正在获取图书信息,请稍候!", new Alert.ICallback<Boolean>() {

    		@Override
    		public Boolean execTack() {
    			boolean isDown = true;
    			try {
    				// Tries up to three times. If every try returns null, parsing throws and the
    				// outer catch sends message 4.
    				response = CustomerHttpClient.get(URLConfig.book_info_url + "?id="+ bookid);
    				if(response == null){
    					response = CustomerHttpClient.get(URLConfig.book_info_url + "?id="+ bookid); // 再请求一次
    					Log.v("xxx", response+"");
    					if(response == null){
    						response = CustomerHttpClient.get(URLConfig.book_info_url + "?id="+ bookid);
    					}
    					Log.v("xxx", response+"");
    				}
    				JSONObject root = new JSONObject(response);
    				book.setBookname(root.getString("bookname"));
    				book.setIsbn(root.getString("isbn"));
    				// Type 1 marks the book with id -1. Otherwise book becomes whatever
    				// CommonCache.SearchByBookName returns for it, so the later setters act on
    				// that object.
    				if(type == 1){
    					book.setMyId(-1);
    				}else{
    					 book = CommonCache.SearchByBookName(book);
    					 book.setEndbook(root.getString("endbook"));
    				}     	
    				book.setServerBookId(bookid);
    				book.setCover(root.getString("cover"));
    				book.setMaxcover(root.getString("maxcover"));
    				book.setLocalUserId(CommonCache.curUserInfo.getUserId());
    				checkIsDownloaded(book.getBookname(), type);
    				book.setAuthor(root.getString("author"));
    				book.setPrice(root.getString("price"));
    				String partbook = root.getString("partbook");
    				// partbook becomes part of a storage path in download(), so anything that is
    				// not a bare file name is rejected here and ends in message 4.
    				if(!isPlainFileName(partbook)){
    					throw new JSONException("invalid partbook: " + partbook);
    				}
    				book.setPartbook(partbook);
    				book.setType(root.getString("type"));
    				
    				 // For a full download the server decides: "down" equal to "yes" allows it;
    				 // otherwise its msg goes to msgStr and message 10 offers payment.
    				 if(type == 2){  
    					 try {  
    						 if(CommonCache.curUserInfo.getIsLogin()){
    							 response = CustomerHttpClient.get(URLConfig.book_pay_url + "?id="
    									 					+ bookid +"&uid="+ CommonCache.curUserInfo.getUserId());
    						 }else{
    							 response = CustomerHttpClient.get(URLConfig.book_pay_url + "?id="
 									 		+ bookid);
    						 }
    						 JSONObject root1 = new JSONObject(response);
    						 if("yes".equalsIgnoreCase(root1.getString("down"))){
    							 isDown = true;
    						 }else{
    							 isDown = false;
    							 msgStr = root1.getString("msg");
    							 msgHandler.sendEmptyMessage(10);
    						 }
    					 } catch (Exception e) {
    						 msgHandler.sendEmptyMessage(10); 
    						 isDown = false;
    						 e.printStackTrace();
    					 }  
    				 }else{
    					 isDown = true;
    				 }
    			} catch (Exception e) {
    				e.printStackTrace();
    				// Message 4 clears isDownloadRunning and shows the network toast.
    				msgHandler.sendEmptyMessage(4);
    				isDown = false;
    			}
    			return isDown;
    		}

    		@Override
    		public void handUI(Boolean isDown) {
    			if (isDown)
    				download();
    		}
    	});
    }
    
    /**
     * Fetches the book details again, builds and signs an order, and hands it to MobileSecurePayer
     * with msgHandler and code 1001, so the payment result arrives as message 1001. It blocks on
     * the network.
     */
    public void go2Alipay() {
     	
     	 JSONObject jsonObject=new JSONObject();
     	 try {
     		 String response = null;
     		 
 				response = CustomerHttpClient.get(URLConfig.book_info_url+ "?id="+ bookid);
 			 if(response == null){
 				msgHandler.sendEmptyMessage(4);
 			 }else{
 				JSONObject root = new JSONObject(response);  

 				// Missing fields default to empty strings, and the price defaults to "0".
 				String bGoodsId="";
 				if(root.has("bookinfoid")){
 					bGoodsId = root.getString("bookinfoid");
 				}
 				String bName ="";
 				if(root.has("bookname")){
 					bName = root.getString("bookname");
 				}
 				String bAuthor = "";
 				if(root.has("author")){
 					bAuthor = root.getString("author");
 				}
 				String bbook = "";
 				if(root.has("aboutbook")){
 					bbook = root.getString("aboutbook");
 				}
 				String bPrice = "0";
 				if(root.has("price")){
 					// The currency sign is stripped, so "￥12.00" is sent as "12.00".
 					bPrice = root.getString("price").replace("￥", "");
 				}
 					try{
 						// Without a book name no order is made.
 						if ("".equals(bName)){
 							Toast.makeText(getActivity(), "图书信息不完整,请重试", Toast.LENGTH_SHORT).show();
 						}else{
 							// The order id joins the book and user ids, e.g. "123_45".
 							String orderInfo = AlipayHelper.getOrderInfo(bName, bookid+"_"+CommonCache.curUserInfo.getUserId(), bAuthor+":"+bName+","+bbook, bPrice);
 							
 							String signType = AlipayHelper.getSignType();
 							String strsign = AlipayHelper.sign(signType, orderInfo);
 							Log.v("sign:", strsign);
 				
 							// 仅需对sign 做URL编码
 							strsign = URLEncoder.encode(strsign);
 				
 							/**
 							 * 完整的符合支付宝参数规范的订单信息
 							 */
 							final String info = orderInfo + "&sign=" + "\"" + strsign + "\"" + "&" + AlipayHelper.getSignType();
 							
 							Log.v("orderInfo:", info);
 							MobileSecurePayer msp = new MobileSecurePayer();
 				 			// The progress dialog is shown only when pay reports that the request
 				 			// started.
 				 			boolean bRet = msp.pay(info, msgHandler, 1001, getActivity());
 				 			if (bRet){
 				 				// 显示“正在支付”进度条
 				 				closeProgress();
 				 				// closeProgress runs first so mProgress never holds two dialogs.
 				 				mProgress =BaseHelper.showProgress(getActivity(), null, "正在支付", false, true);
 				 			}
 						}			
 					}catch(Exception e){
 						Toast.makeText(getActivity(),R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
 					}
 			 }
			} catch (Exception e) {
			}	
		}
    
    
    
    
    /**
	 * 关闭让用户等待的进度条
	 */
	public void closeProgress() {
		// dismiss may throw if its window has gone; the error is logged, and the field is cleared
		// so a second call does nothing.
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
         
    /**
     * Lets message 10 run go2Alipay on a new thread instead of the main thread.
     */
    Runnable execShopRunnable = new Runnable() {


		@Override
		public void run() {
			go2Alipay();
		}
    };
    
    /**
     * Carries every result from the worker tasks back to the main thread. Codes 1, 4, 8 and 11
     * report failures, 3 reports success, 12 and 21 report a busy download, and 100 stores the
     * book id.
     */
    private final Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 0 shows a toast and returns to MainActivity without the download flag.
			case 0:
				Toast.makeText(getActivity(), " ",
						Toast.LENGTH_SHORT).show();
				backToMain(false);
				break;
			case 1:
				Toast.makeText(getActivity(), "服务器忙，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 3: // 下载成功
				CommonCache.isDownloadRunning = false;
				Toast.makeText(getActivity(), "该书已下载成功",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				CommonCache.isDownloadRunning = false;
				Toast.makeText(getActivity(), "网络不给力，请重新再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 14:
				go2Alipay();
				break;
			case 6:
				// Only logs the progress counters.
				Log.i("File-Download", "正在下载，"+bookFileTotalSize+","+bookFileCurSize);
				break;
			case 21:
				Toast.makeText(getActivity(), "您有图书正在下载，请稍后下载",
						Toast.LENGTH_SHORT).show();
				break;
			case 11:
				CommonCache.isDownloadRunning = false;
				Toast.makeText(getActivity(), "网络不给力，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 9:
				Toast.makeText(getActivity(), "已经购买成功，等待下载中...",
						Toast.LENGTH_SHORT).show();
				download();
				break;
			case 8:
				Toast.makeText(getActivity(), "下载失败，请重试",
						Toast.LENGTH_SHORT).show();
				CommonCache.isDownloadRunning = false;
				break;
			case 12:
				Toast.makeText(getActivity(), "您有图书正在下载，请稍后下载",
						Toast.LENGTH_SHORT).show();
				break;
			case 10:
				// Shows the server's message. OK checks for the payment service, then checkInfo,
				// then starts payment on a new thread.
				Alert.confirm(getActivity(), msgStr,
					new Alert.DialogCallback(){
						public void ok(){
							// 检查服务是否安装及安装服务的版本
							MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(getActivity());
							boolean isMobile_spExist = mspHelper.detectMobile_sp();
							if (isMobile_spExist) {
								if (!checkInfo()) {
									BaseHelper
											.showDialog(
													getActivity(),
													"提示",
													"缺少partner或者seller，请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加。",
													R.drawable.infoicon);
								}else{
									new Thread(execShopRunnable){}.start();
								}
							}
						}
						public void cancel(){}
					});
				break;
			case 102:
				Toast.makeText(getActivity(), "本地存在，请删除后继续下载...",
						Toast.LENGTH_SHORT).show();
				break;
			case 100:
				// Stores the same id that the click handler has already written.
				bookid = msg.getData().getString("curBookId");
				Log.v("xxx", "bookId :  "+bookid);
				break;
				
			case 1001: {
				closeProgress();
				String strRet = (String) msg.obj;
				// 处理交易结果
				try {
					// Cuts the status code out of the result. For "resultStatus={9000};memo=..."
					// the start lands after "resultStatus={", the end at "};memo=", giving "9000".
					// Missing markers make substring throw, and the catch shows the raw string.
					String tradeStatus = "resultStatus={";
					int imemoStart = strRet.indexOf("resultStatus=");
					imemoStart += tradeStatus.length();
					int imemoEnd = strRet.indexOf("};memo=");
					tradeStatus = strRet.substring(imemoStart, imemoEnd);
					//先验签通知
					ResultChecker resultChecker = new ResultChecker(strRet);
					// A value of 1 means the signature failed; any other value goes on to the
					// status code.
					int retVal = resultChecker.checkSign();
					// 验签失败
					if (retVal == 1) {
						BaseHelper.showDialog(getActivity(), "提示", getResources().getString(R.string.check_sign_failed),
								android.R.drawable.ic_dialog_alert);
					} else { // 验签成功。验签成功后再判断交易状态码
						// Status "9000" starts the download unless one is already running, in
						// which case message 12 shows a toast and handleMessage returns at once.
						if (tradeStatus.equals("9000")){
							if(CommonCache.isDownloadRunning){
								Message msg2 = msgHandler.obtainMessage();
								msg2.what = 12;
								msgHandler.sendMessage(msg2);
								return;
							}
							Log.v("xxx","----可以执行下载任务----");
							download();
						}
						else {
							BaseHelper.showDialog(getActivity(), "提示", "支付失败。交易状态码:" + tradeStatus,
									R.drawable.infoicon);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					BaseHelper.showDialog(getActivity(), "提示", strRet, R.drawable.infoicon);
				}
			}
			    break;
			default:
				break;
			}

		}
	};
     
     
     
    /**
     * Returns true only when both partner and seller are non-empty. Both are non-empty literals,
     * so case 10 always takes its else branch.
     */
    private boolean checkInfo() {
	    String partner = "PARTNER_ID_PLACEHOLDER";
	    String seller = "PARTNER_ID_PLACEHOLDER";
	    return !(partner == null || partner.length() <= 0 || seller == null || seller.length() <= 0);
    }
    
    /**
     * Type 2 finds an entry with the same name (case ignored) and a non-empty endbook; type 1
     * finds one with a null or empty endbook. A null or empty name, or any other type, gives
     * false. With "Foo" stored with an endbook, ("foo", 2) is true and ("foo", 1) is false.
     */
    public boolean checkIsDownloaded(String bookName ,int type){
		boolean res = true;
		for (Book bbk : CommonCache.allBooks) {
			if(bookName!=null && !"".equals(bookName)){
				if(bookName.equalsIgnoreCase(bbk.getBookname())){
					if((type == 2 && (bbk.getEndbook()!=null&&!"".equals(bbk.getEndbook()))) || (type == 1 && (bbk.getEndbook()==null||"".equals(bbk.getEndbook())))){
						return res;	
					}
				}
			}
		}
		res = false;
		return res;
	}
    /**
     * Written by the permission check in sendRequestForTryRead and shown by case 10.
     */
    public String msgStr="";
    
    /**
     * File.getName returns the part after the last separator, so any name with a separator fails:
     * "a/b.epub" gives "b.epub" and is rejected, while "123_v.epub" passes.
     */
    private static boolean isPlainFileName(String name) {
    	if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) {
    		return false;
    	}
    	return name.equals(new File(name).getName());
    }
    
    
	/**
	 * Sets isDownloadRunning to true, which blocks new downloads until a handler case clears it,
	 * and opens MainActivity with the isFromDown flag.
	 */
	public void backToMain(boolean isFromDown){
		CommonCache.bookStoreUrl = CommonCache.bookDetailUrl;
		CommonCache.isDownloadRunning = true;
		Intent bintent = new Intent(getActivity(), MainActivity.class);
		bintent.putExtra("isFromDown", isFromDown);
		
		Log.v("xxx", "下载 5 ");
		
		startActivity(bintent);
		
		Log.v("xxx", "下载 5-1 ");
		// Called right after startActivity so the animations apply to that transition.
		getActivity().overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}
	
	
	    /**
	     * Requests the file location with parameters encrypted by AESHelper. On sys "1" it fetches
	     * the cover, sets the local paths, copies the fields into CommonCache.toBeDoneBook, saves
	     * the book and returns to MainActivity. Any exception sends message 4, another sys value
	     * sends message 1, and execTack returns true either way.
	     */
	    private void download() {
    	Log.v("xxx", "准备下载");
    	Alert.dialogTask(getActivity(), "正在准备下载..", new Alert.ICallback<Boolean>() {

    		@Override
    		public Boolean execTack() {
    			boolean isDown = true;
    			JSONObject params = new JSONObject();
    			try {
    				String stype = "";

    				// Type 1 asks for the part file by partbook; otherwise it asks for the full
    				// file by endbook, together with the user id.
    				if (type == 1) {
    				    stype="partfile";
    				    params.put("type", stype);
    				    params.put("fname", book.getPartbook());
    				}else {
    				    stype="endfile";
    				    params.put("type", stype);
    				    params.put("fname", book.getEndbook());
    				    params.put("uid", CommonCache.curUserInfo.getUserId());
    				}
    				params.put("key", "DOWNLOAD_KEY_PLACEHOLDER");
    				String response = CustomerHttpClient.get(URLConfig.book_download_url + "?client=android&param="
    						+ AESHelper.encrypt(params.toString(), AESHelper.pubKey));
    				JSONObject root = new JSONObject(response);
    				Log.v("xxx", response);
    				if ("1".equalsIgnoreCase(root.getString("sys"))) {
    					String fileUrl = root.getString("file");
    					book.setFileUrl(fileUrl);
    					book.setInstalltype(2);
    					Log.v("xxx", "下载 2 ");
    					BookStoreActivity.HttpDownloader downloader = BookStoreActivity.HttpDownloader.getInstance();
    					String coverpath = "";
    					// An empty endbook means a trial and the shared trial folder; any other
    					// value, null included, uses the user's folder, e.g.
    					// "/yanshangBook/45/cover/" for user 45.
    					if("".equals(book.getEndbook())){
    						coverpath = "/yanshangBookTry/cover/";
    					}else{
    						coverpath = "/yanshangBook/"+CommonCache.curUserInfo.getUserId()+"/cover/";
    					}
    					String[] urls = null;
    					if(book.getBookCover()!=null){
    						// The last segment of the cover URL becomes the local file name, so
    						// ".../img/abc.jpg" is saved as "abc.jpg"; that segment must be a bare
    						// name.
    						urls = book.getBookCover().split("/");
    						if(urls.length == 0 || !isPlainFileName(urls[urls.length-1])){
    							throw new IOException("invalid cover name: " + book.getBookCover());
    						}
    						// 封面下载失败时最多再重试两次
    						if(-1 == downloader.downFile(book.getBookCover(), coverpath, urls[urls.length-1],2)){
    							if(-1 == downloader.downFile(book.getBookCover(), coverpath, urls[urls.length-1],2)){
    								downloader.downFile(book.getBookCover(), coverpath, urls[urls.length-1],2);
    							}
    						}
    					}
    					// The local cover path is external storage plus coverpath plus that name.
    					// Splitting it again gives the same last segment, so coverUrl ends up
    					// equal to bookCover.
    					book.setBookCover(Environment.getExternalStorageDirectory()+coverpath+ urls[urls.length-1]);
    					String[] coverUrls = book.getBookCover().split("/");
    					String coverRealUrl = Environment.getExternalStorageDirectory()+coverpath + coverUrls[coverUrls.length-1];
    					book.setCoverUrl(coverRealUrl);
    					
    					// The book file is chosen the same way: trials go under /yanshangBookTry/,
    					// full books under the user's book folder, both named by partbook.
    					if("".equals(book.getEndbook())){
    						book.File = ZLFile.createFileByPath(Environment.getExternalStorageDirectory()+"/yanshangBookTry/"+book.getPartbook());
    						Log.v("xxx", "插入数据库2："+Environment.getExternalStorageDirectory()+"/yanshangBookTry/"+book.getPartbook());
    					}else{
    						Log.v("xxx", "下载 3 --全本");
    						book.File = ZLFile.createFileByPath(Environment.getExternalStorageDirectory()+ "/yanshangBook/"+ CommonCache.curUserInfo.getUserId() + "/book/"+book.getPartbook());
    					}
    					Log.v("xxx", "下载3-1");
    					book.setMyEncoding("cn");
    					book.setMyLanguage("cn");
    					book.setTitle(book.getBookname());
    					book.setLanguage(book.getLanguage());
    					// Copies every field into the shared toBeDoneBook, with progress 1 and not
    					// yet saved.
    					CommonCache.toBeDoneBook.setAboutbook(book.getAboutbook());
    					CommonCache.toBeDoneBook.setAuthor(book.getAuthor());
    					CommonCache.toBeDoneBook.setBookCover(book.getBookCover());
    					CommonCache.toBeDoneBook.setBookname(book.getBookname());
    					CommonCache.toBeDoneBook.setCover(book.getBookCover());
    					CommonCache.toBeDoneBook.setCoverUrl(book.getCoverUrl());
    					CommonCache.toBeDoneBook.setDirectory(book.getDirectory());
    					CommonCache.toBeDoneBook.setEncoding(book.getEncoding());
    					CommonCache.toBeDoneBook.setEndbook(book.getEndbook());
    					CommonCache.toBeDoneBook.setFileUrl(book.getFileUrl());
    					CommonCache.toBeDoneBook.setInstalltype(book.getInstalltype());
    					CommonCache.toBeDoneBook.setIsbn(book.getIsbn());
    					CommonCache.toBeDoneBook.setLanguage(book.getLanguage());
    					CommonCache.toBeDoneBook.setMaxcover(book.getMaxcover());
    					CommonCache.toBeDoneBook.setMyId(book.getMyId());
    					CommonCache.toBeDoneBook.setMyIsSaved(false);
    					CommonCache.toBeDoneBook.setMyTitle(book.getTitle());
    					CommonCache.toBeDoneBook.setPartbook(book.getPartbook());
    					CommonCache.toBeDoneBook.setPrice(book.getPrice());
    					CommonCache.toBeDoneBook.setTitle(book.getTitle());
    					CommonCache.toBeDoneBook.setType(book.getType());
    					CommonCache.toBeDoneBook.setProgress(1);
    					CommonCache.toBeDoneBook.setServerBookId(book.getServerBookId());
    					CommonCache.toBeDoneBook.setLocalUserId(book.getLocalUserId());
    					
    					Log.v("xxx", "下载3-2");
    					// After saving, the library list is reloaded so checkIsDownloaded and the
    					// confirm loop see the new entry.
    					book.save();
    					Log.v("xxx", "下载3-3");
    					CommonCache.allBooks = CommonCache.loadBooks();
    					CommonCache.choosedBook = book;
    					if(type != 1){
    					}
    					backToMain(true);
    					
    				} else {
    					// A reply with sys other than "1" only shows the busy toast; the download
    					// flag is left as it was.
    					msgHandler.sendEmptyMessage(1);
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    				msgHandler.sendEmptyMessage(4);
    			} 
    			return isDown;
    		}

			@Override
			public void handUI(Boolean result) {
				// Only logs, because navigation already happened inside execTack.
				Log.v("xxx", "下载 4 ");
			}
    	});
    }
}
