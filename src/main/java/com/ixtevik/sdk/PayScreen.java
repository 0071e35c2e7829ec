/*
 * Runs the payment screen: it fetches a QR code image for the current order, shows it with the
 * order details, then polls the server until payment is made and closes the SDK. update advances a
 * static stage value. In STAGE_GET_IMAGE it requests the code URL on the fourth frame, downloads
 * and decodes the image, and after 50 more frames either moves on or returns to the pay-method
 * screen. STAGE_SHOW starts a background polling thread and moves to STAGE_GETRSULT, which update
 * leaves alone; the thread sets STAGE_SHOWRESULT once the order is paid. draw reads the same flags
 * and counters to decide what to render, and init must run first because it resets them and loads
 * the background.
 */
package com.ixtevik.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class PayScreen extends Screen{
	
	/**
	 * Index into SelectPayScreen's paywayStr and name arrays; draw also maps 0, 1 and 2 to
	 * specific scan prompts.
	 */
	public static int selectPayIndex = 0;
	public final static int 
	STAGE_GET_IMAGE = 0,//跳到这个界面的第一阶段，获取二维码的代码在这个阶段判断
	STAGE_SHOW = 1,//获取二维码以后就是第二个阶段，显示二维码
	STAGE_GETRSULT = 2,//显示二维码的过程中，在这一阶段获取订购结果。
	STAGE_SHOWRESULT = 3;//获取到订购成功后，进入该阶段显示订购成功，然后关闭sdk。
	/**
	 * Static, so it is shared with the polling thread started in STAGE_SHOW, which writes
	 * STAGE_SHOWRESULT into it.
	 */
	public static int stage = STAGE_GET_IMAGE;
	//时间通用记录
	int getFrm=0;
	//资源
	Image imgTwoDimensionCode = null;
	Image imgBg;
	boolean isTwoDimensionCodeEnd = false;//当前台获取二维码的流程结束，将此值设为true方便UI判断网络流程结束了没有
	boolean hasTwoDimensionCode = false;//当前台获取二维码之后，判断是否获取二维码成功了
	int showGetReultFrm = 0;//计算当流程结束后已经显示了多久二维码了，方便计算，不能太快
	/**
	 * Frames spent in STAGE_SHOWRESULT; the SDK closes when this reaches 100.
	 */
	int showResultFrm = 0;
	/**
	 * True only while the polling thread waits on getOrderResult; the back key is ignored during
	 * that window.
	 */
	public static boolean isGetOrdering = false;

	public PayScreen(int screenId_) {
		super(screenId_);
	}
	
	@Override
	public void init() {
		// hasBack is static; clearing it lets a newly started polling thread run, since that
		// thread exits once hasBack is true.
		hasBack = false;
		showResultFrm = 0;
		//二维码
		isTwoDimensionCodeEnd = false;
		hasTwoDimensionCode = false;
		stage = STAGE_GET_IMAGE;
		showGetReultFrm = 0;
		getFrm = 0;
		//背景
		try {
			imgBg = Image.createImage("holybladePay/bg.png");			
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}

	public void update() {
		switch(stage){
		case STAGE_GET_IMAGE:{
			//这里判断二维码是否获取结束，如果获取结束，就开始搞点，先显示二维码，显示一点之后，在进行查询
			if(isTwoDimensionCodeEnd){
				//计时计数
				if(showGetReultFrm<100) 
					showGetReultFrm ++;
				//如果二维码显示达到一定时间，就开始查询,这里也就实现了，先显示二维码，然后在判断
				if(showGetReultFrm>=50&&hasTwoDimensionCode){
					// Moving to STAGE_SHOW means the next update starts the polling thread, and
					// because the stage changes here the order is added only once.
					stage = STAGE_SHOW;
					IxteVikClient.addOrder(IxteVikClient.orderCode_);//增加订单项
				}
				//当获取失败的时候,如果没有二维码，那么在显示一段时间后返回
				if(!hasTwoDimensionCode){
					// On failure the screen stays for 50 frames so the failure text can be seen,
					// and the early return skips the fetch block below.
					if(showGetReultFrm>=50)
						HolybladeView.switchToScreen(new SelectPayScreen(0));//返回选择支付方式界面
					return;
				}
			}
			getFrm++;
			// The fetch happens once, on the fourth update, so the first three draws show the
			// loading text; getFrm keeps rising afterwards and this block is not reached again.
			// The download runs on the calling thread.
			if(getFrm==4){			
				String url = HolybladeView.netHander.getTwoDimensionCode(IxteVikClient.orderCode_, IxteVikClient.price_, IxteVikClient.bossId_, IxteVikClient.notifyUrl_,SelectPayScreen.paywayStr[selectPayIndex],IxteVikClient.productInfo_);
				//获取图片数据
				byte[] data = null;			
				try {
					System.out.println("url:"+url);
					// Resets the attempt counter that getImage uses to stop retrying.
					getImageNum = 0;
					data = getImage(url);
					System.out.println("getdata:");
					if(data!=null){
						System.out.println("data:"+data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				//转换到Image图片
				Bitmap mBitmap = null;
				// Set even when the download failed, so the branch above starts counting frames in
				// both cases.
				isTwoDimensionCodeEnd = true;//二维码获取流程结束，让界面开始显示
				if(data!=null){
					mBitmap =BitmapFactory.decodeByteArray(data, 0, data.length);
					hasTwoDimensionCode = true;
				}else{
					hasTwoDimensionCode = false;
				}
				
				if(mBitmap!=null){
					imgTwoDimensionCode = Image.createImage(mBitmap);
				}
			}			
		}break;
		case STAGE_SHOW:{
			// The stage changes before the thread starts, so the next update does not start a
			// second thread.
			stage = STAGE_GETRSULT;			
			showResultFrm = 0;
			new Thread(){
				public void run() {		
					while(true){
						// Stops when the SDK reports the payment finished or the user has backed
						// out.
						if(IxteVikClient.isPayEnd || hasBack){
							break;
						}else{
							try {
								// Polls every two seconds; an interrupt only prints the trace, and
								// the loop goes on.
								sleep(2000);
								isGetOrdering = true;
								boolean isPaid = HolybladeView.netHander.getOrderResult(IxteVikClient.orderCode_);
								isGetOrdering = false;
								if(isPaid){
									stage = STAGE_SHOWRESULT;
									break;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				};
			}.start();
		}break;
		case STAGE_SHOWRESULT:{
			showResultFrm ++;
			// Because showResultFrm rises once per update, the success text stays for 100 frames
			// before the result is set, the order is removed and the SDK is closed.
			if(showResultFrm==100){
				//设定数据，然后关闭sdk
				IxteVikClient.isPayOk = true;
				IxteVikClient.resultInfo = "消费成功";
				IxteVikClient.delectedOrder(IxteVikClient.orderCode_);
				IxteVikClient.close();
			}
		}break;
		}
		// Back is ignored in the result stage and while a poll request is in flight; setting
		// hasBack also stops the polling thread.
		if(stage!=STAGE_SHOWRESULT)
			if(HolybladeView.iskeyPressed(HolybladeView.KEY_BACK)){
				if(!isGetOrdering){
					HolybladeView.switchToScreen(new SelectPayScreen(1));
					hasBack = true;
					HolybladeView.keyReset();
				}
			}
	}

	
	public static boolean hasBack = false;
	public int getImageNum = 0;
	/**
	 * Downloads the bytes at path with a 5-second connect timeout. A call that gets no data calls
	 * itself again while getImageNum is below 5, so after the reset in update there are at most
	 * five attempts. An exception ends all attempts and reaches the caller.
	 */
	public byte[] getImage(String path) throws Exception { 
		
		getImageNum++;
        URL url = new URL(path);  
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
        //设置连接超时为5秒  
        conn.setConnectTimeout(5000);  
        //设置请求类型为Get类型  
        conn.setRequestMethod("GET");  
        InputStream inStream = conn.getInputStream();
        
        byte[] data = null;
        if (conn.getResponseCode() == 200 ){  
        	data = readStream(inStream);
        }
        if(data==null&&getImageNum<5){//如果失败，重新获取
        	data = getImage(path);
        }
        
        return data;  
    }  

	/**
	 * Copies the stream in 1024-byte chunks until end of stream and closes it, so the result holds
	 * the whole body.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception{  
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
        byte[] buffer = new byte[1024];  
        int len=0;
        while( (len=inStream.read(buffer)) !=-1){  
            outStream.write(buffer, 0, len);  
        }  
        outStream.close();  
        inStream.close();  
        return outStream.toByteArray();  
    }
	
	public void draw(Graphics g) {		
		g.drawImage(imgBg, SW / 2, SH / 2, 3);
		
		if(stage==STAGE_SHOWRESULT){
			g.setColor(0xffffff);
			// Countdown text: at showResultFrm 1 it shows (100-1)/20 = 4, and at 81 it shows 0.
			g.drawString("消费成功("+((100-showResultFrm)/20)+")", SW / 2, SH / 2, 17);
			return;
		}
		// The code image is centred 180 pixels left of the screen centre on a 200 by 200 white
		// square, while the details column starts at the centre.
		int OFFSETX = 100+80;
		int rectw = 200;//白色背景的框框大小
		int recth = 200;
		g.setColor(0xffffff);
		if(!isTwoDimensionCodeEnd){
			g.drawString("正在获取二维码...", SW/2-OFFSETX, SH / 2, 17);
		}
		//选定支付方式后，给相应的名字
		g.setFont(HolybladeView.largeFont);
		g.drawString(SelectPayScreen.name[selectPayIndex],SW/2,SH / 2-180,17);		
		
		g.setFont(HolybladeView.currentFont);
		// price_ is in cents: 1234 displays as 12.34.
		float price = IxteVikClient.price_/100f;
		int startX = SW/2;
		int startY = SH / 2-120;
		int h = 35;
		g.drawString("商品："+IxteVikClient.productInfo_,startX , startY, 20);
		g.drawString("数量：1",startX , startY+h, 20);
		g.drawString("单价："+price+"元",startX , startY+h*2, 20);
		g.drawString("总金额："+price+"元",startX , startY+h*3, 20);
		// An order code longer than 25 characters is split after the 25th character, and the rest
		// goes on a second, indented line.
		if(IxteVikClient.orderCode_.length()>25){
			g.drawString("订单号："+IxteVikClient.orderCode_.substring(0, 25), startX, startY+h*4, 20);
			g.drawString(IxteVikClient.orderCode_.substring(25,IxteVikClient.orderCode_.length()), startX+80, startY+h*5, 20);
		}else{
			g.drawString("订单号："+IxteVikClient.orderCode_, startX, startY+h*4, 20);
		}		
		g.drawString("该订单10分钟内有效,扫码以后请不要退出该页面!", SW / 2, SH / 2+175, 17);			
		
		if(imgTwoDimensionCode!=null){
			g.setColor(0xffffff);
			g.fillRect(SW/2-OFFSETX-rectw/2, SH / 2-recth/2+10, rectw, recth);
			g.drawImage(imgTwoDimensionCode, SW/2-OFFSETX, SH / 2+10,3);			
			//这里应该闪烁，如果没有结果
			int tempFrm = 3;
			// Before frame 50 the prompt blinks, because showGetReultFrm/3 is odd for frames 3-5,
			// 9-11 and so on; from frame 50 it stays on.
			if(showGetReultFrm >= 50||showGetReultFrm/tempFrm%2!=0){
				if (selectPayIndex == 0){
					g.setColor(0xFAF102);
					g.drawString("请用支付宝扫描左边的二维码!", startX, startY+h*6, 20);
				}else if (selectPayIndex == 1){
					g.setColor(0xFAF102);
					g.drawString("请用微信扫描左边的二维码!", startX, startY+h*6, 20);			
				}else if (selectPayIndex == 2){
					g.setColor(0xFAF102);
					g.drawString("请扫描左边的二维码!", startX, startY+h*6, 20);
				}				
			}
		}else{
			if(isTwoDimensionCodeEnd){
				//获取失败
				int tempFrm = 3;
				// The failure text blinks on the same three-frame rhythm.
				if(!hasTwoDimensionCode&&(showGetReultFrm >= 80||showGetReultFrm/tempFrm%2!=0)){
					g.setColor(0xFAF102);
					g.drawString("获取二维码失败，请重试!", startX, startY+h*6, 20);
				}
			}else{
				g.setColor(0xFAF102);
				g.drawString("请稍候!", startX, startY+h*6, 20);
			}
		}
	}

	public void clear() {		
		// Only the background is released; the code image stays referenced.
		imgBg = null;
	}
}
