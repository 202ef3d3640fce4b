/*
 * Collects unrelated static helpers: channel file copy, OS detection, a public IP lookup over
 * HTTP, reading, moving and appending to text files, opening a browser, timestamps, regex
 * replacement, folder listing, substring extraction, image download and apostrophe replacement.
 * They share no state beyond the OS name cached in platformUtils. copyTransfer and saveImageFile
 * print and rethrow exceptions, while several others print or swallow them and fall back to null
 * or no action. fileRead is an instance method, so it needs a Utility object.
 */
package net.melvetec;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility{

	public static void main(String[] args) throws IOException {

		
	}
	
	/*
	 * ファイルのコピー
	 */
	public static void copyTransfer(String pathFrom, String pathTo) throws IOException  
    {  
        // pathTo is created or truncated before anything is transferred. Open, transfer and close
        // errors all reach the caller.
        FileChannel ic = new FileInputStream(pathFrom).getChannel();  
        FileChannel oc = null;
  
        try  
        {  
            oc = new FileOutputStream(pathTo).getChannel();
        	ic.transferTo(0, ic.size(), oc); // 入力チャンネルからのデータを一括して転送

        }  
        catch (Exception e)  
        {  
            e.printStackTrace();  
            throw e;
        }  
        finally  
        {  
        	// ic was opened before the try, so it is open here, while oc stays null if its
        	// FileOutputStream failed.
        	ic.close();  
        	if (oc != null) oc.close();  
        }  
    }
	
    /**
     * プラットフォーム依存の情報を取得するためのユーティリティクラス
     */
    public static class platformUtils {

        /**
         * Read once at class initialisation and lowercased, so a name like "Windows 10" matches
         * the "windows" prefix.
         */
        private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

        public static boolean isLinux() {
            return OS_NAME.startsWith("linux");
        }
        public static boolean isMac() {
            return OS_NAME.startsWith("mac");
        }
        public static boolean isWindows() {
            return OS_NAME.startsWith("windows");
        }
        public static boolean isSunOS() {
            return OS_NAME.startsWith("sunos");
        }
    }
    
    public static String readIp(){
    	URL url = null;
    	String ip=null;
		try {
			
			url = new URL("http://checkip.amazonaws.com");
	    	try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
	    		// Only the first line of the response is kept, and any failure leaves ip null,
	    		// which is what gets returned.
	    		ip=reader.readLine();
	    	}
	    	System.out.println(ip);
				} catch (Exception e) {
					e.printStackTrace();
				}
		
		return ip;
    } 
    
    /*
	 * ファイルを読み込み、結果をコンソールに出力
	 */
	public void fileRead(String filename){
        // Prints each line to standard output. A missing file or read error is printed and the
        // method returns normally.
        FileReader fr = null;
        BufferedReader br = null;
        try{
            fr = new FileReader( filename );
            br = new BufferedReader( fr );
            String buff1;
            while((buff1=br.readLine())!=null){
                System.out.println( buff1 );
            }
        }
        catch( FileNotFoundException e ){
            e.printStackTrace();
        }
        catch( IOException e ){
            e.printStackTrace();
        }
        finally{
            try{
                if (br != null) {
                    br.close();
                }
                if (fr != null) {
                    fr.close();
                }
            }
            catch( IOException e ){
                e.printStackTrace();
            }
        }
    }
    
	public static void move(String source, String desti) {
        File file1 = new File(source);
        File file2 = new File(desti);

        
        // ファイルを移動(リネーム)する
        
        try {
            // renameTo reports most failures by returning false rather than throwing, so the error
            // branch handles them.
            if (file1.renameTo(file2)) {
                System.out.println("Remove " + source + " -> " + desti );
            } else {
                System.err.println("Remove Error " + source + " -> " + desti );
            }
        } catch (SecurityException e) {
            System.out.println("例外が発生しました。");
            System.out.println(e);
        } catch (NullPointerException e) {
            System.out.println("例外が発生しました。");
            System.out.println(e);
        }
    }   
    
    public static boolean checkPattern(String target, String pattern){  	
    	// Plain substring search, not a regex, so an empty pattern is always found.
    	return (target.indexOf(pattern)>=0)? true:false;  	    
    }    
    public static boolean checkFileAndFolder(String path){    	
		if (new File(path).exists()) {
			System.out.println(path + " find");
			return true;
		} else {
			System.out.println(path + " dosen't find");
			return false;
		}
	    }
    
    public static String HOME_PATH(){
    	// The trailing separator lets callers append a file name directly.
    	return System.getProperty("user.home")+File.separator;
    }
    
    public static void outPutLogFile(String Path, String str){
		try {
			
		File file = new File(Path);		
		// Append mode adds str and a line break at the end of the file on each call, and all
		// errors are silently ignored.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, true))) {
			bw.write(str);
			bw.newLine();
		}
		
		} catch (Exception e){}
    }
    
    //ブラウザを開く
    public static void openURI(String url){
		try {
			URI uri;
			uri = new URI(url);
			try {
				// A malformed URI and a browse failure are both printed and not rethrown.
				Desktop.getDesktop().browse(uri);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		
    }
  //現在時刻のタイムスタンプ文字列を作成(秒まで)
    public static String getTimeStamp(){
    	  // Timestamp.toString gives the date, the time and a fraction after a dot, and the first
    	  // 19 characters keep only whole seconds.
    	  return new Timestamp(System.currentTimeMillis()).toString().substring(0,19);
    }
    

    //現在時刻を取得
    public static Timestamp getCurrentTimeStamp() {       
    	 Date date = new Date();
		 Timestamp ts = new Timestamp(date.getTime());	
        return ts;
    }
    

    public static String replace(String str, String regex, String replacement) {
		// The pattern is compiled on every call, and in replacement $ and backslash act as group
		// references and escapes, as in Matcher.replaceAll.
		Matcher m = Pattern.compile(regex).matcher(str);
		str = m.replaceAll(replacement);
		return str;
	}
    
    public static void print(String message, Object v) {

    	System.out.println(message+":"+v);

    	}
    
  //フォルダ内のフォルダをリスト化
    public static ArrayList<String> folerList(String folderPath){
    	

//    	フォルダパスのフォルダをリスト化
    	ArrayList<String> folderList = new ArrayList<String>();
    	File folder = new File(folderPath);
    	File []files = folder.listFiles();
    	// フォルダが存在しない場合は空のリスト
    	if (files == null) {
    		return folderList;
    	}
    	
    	// Every entry listFiles returns is added as its path string, files as well as folders.
    	for(int i=0;i<files.length;i++){
    		folderList.add(files[i].toString());
    	}
    	return folderList;
    	
    }
    
    public static void print(String message, int v) {
		System.out.println(message + ":" + v);
	}
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    public static void print(String message) {
		System.out.println("->" + message);
	}

  //文字列を抽出
	public static String getTextFromTo(String str, String text01, String text02){
		int k=str.indexOf(text01);
		// 開始文字列がない場合はnull
		if (k < 0) {
			return null;
		}
		// from is the index just past text01. For "a[b]c" with "[" and "]", k is 1, from is 2 and
		// to is 3, giving "b".
		int from=text01.length()+k;
		int to=str.indexOf(text02, from);
		String text=str.substring(from, to);
		return text;
		
	}
	
	
    //パターンの除去 正規表現　
	public static String removePattern(String str,ArrayList<String> regex){
		String resultStr=null;
		for(String rex:regex){			
			// Each regex applies to the previous result in list order, and an empty list returns
			// null rather than str.
			resultStr=(resultStr == null ? str : resultStr).replaceAll(rex, "");
		}
		return resultStr;		
	}	
	
	
    //ネットからイメージ画像を保存urlを使う	
	public static void saveImageFile(String url, String filepath) throws Exception{
		
		InputStream input = new URL(url).openStream();
		OutputStream output = null;
		try{
			output = new FileOutputStream(filepath);
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			int size = 1024;
			byte[] buffer = new byte[size];
			int len = 0;
			while((len = input.read(buffer)) > 0){
				output.write(buffer, 0, len);
			}
			
			output.flush();				
			// Waits two seconds after flushing, before finally closes the streams.
			Thread.sleep(2000);
			
			
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			if (output != null) output.close();
			// The input stream opened before the try is closed here even when the output file
			// could not be created.
			input.close();
		}	
		

	}
	
	
// mysqlで入力する際に必要	
	public static String escapeMysql(String str){
		// Every ASCII apostrophe becomes the typographic right single quotation mark, and other
		// characters are unchanged.
		str=str.replaceAll("\'", "’");
		return str;
	}
	


}
