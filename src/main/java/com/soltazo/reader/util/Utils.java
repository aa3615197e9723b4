/*
 * Classifies single characters by Unicode range, and rebuilds a zipped book in place whose layout
 * has OEBPS/Text and OEBPS/Styles folders, with small file, string and time helpers. processFile
 * unzips the archive into a folder named by ramdom and walks OEBPS/Text. It then rewrites
 * OEBPS/Styles/main.css through readFileSdcard, replace and writeFileSdcard, zips the folder back
 * and renames the result onto the original name, with deleteAll removing the work folder. Along
 * the way it pushes progress into CommonCache.curDownloadBook as 30, per-file steps, 80 and 90,
 * setting CommonCache.isDownloadRunning before each step. curTime only stamps log lines.
 */
package com.soltazo.reader.util;

import android.util.Log;

import com.soltazo.android.cache.CommonCache;
import com.soltazo.android.main.DownLoadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

import org.apache.http.util.EncodingUtils;

public class Utils {
	/**
	 * Result kinds of checkType; DELIMITER covers the punctuation and symbols inside the ranges
	 * checkType tests, OTHER everything outside them.
	 */
	public static enum CharType{
		DELIMITER,//specific delimiter
		NUM,      //number
		LETTER,   //letter
		CHINESE,  //chinese char
		OTHER     
	}
	
	/**
	 * Tests ranges in order and returns on the first hit: CJK unified ideographs 0x4E00 to 0x9FBB,
	 * the fullwidth block 0xFF00 to 0xFFEF, printable ASCII 0x21 to 0x7E, then Latin-1 0xA1 to
	 * 0xFF. For example 'A' (0x41) gives LETTER, '?' (0x3F) gives DELIMITER, and a space (0x20) or
	 * tab falls through to OTHER.
	 */
	public static Utils.CharType checkType(char c)
	{
		if (c >= 0x4e00 && c <= 0x9fbb)
			return CharType.CHINESE;
		// Fullwidth letters are FF21 to FF3A and FF41 to FF5A, fullwidth digits FF10 to FF19;
		// every other code in the block counts as a delimiter.
		if (c >= 0xff00 && c <= 0xffef)
		{
		    // 全角ascii码
       	    if ((c>=0xFF21 && c<=0xFF3A) || (c>=0xFF41 && c<=0xFF5A))
    	    	return CharType.LETTER;
       	    else if (c>=0xFF10 && c<=0xFF19)
    		    return CharType.NUM;
       	    else
   		        return CharType.DELIMITER;
		} 
		if (c >= 0x21 && c <= 0x7e)
		{
		     if (c >=0x30 && c<=0x39)
		        return CharType.NUM;
		     else if ((c >=0x41 && c<=0x5a) || (c >=0x61 && c<=0x7a))
		        return CharType.LETTER;
		     else
		        return CharType.DELIMITER;
		}
		if (c >=0xa1 && c<=0xff)
		{
		    // From 0xC0 upward Latin-1 is treated as letters, so 0xE9 gives LETTER while 0xA9
		    // gives DELIMITER.
		    if (c >=0xc0)
		    {
		    	return CharType.LETTER;
		    }
		    return CharType.DELIMITER;
		}
	        
	    return CharType.OTHER; 
	}
	
	/**
	 * Truncates Math.random() times lenght, giving 0 up to lenght minus 1; ramdom(10000000) yields
	 * at most seven digits, used here to name work folders and files.
	 */
	public static int ramdom(int lenght){ 
          return  (int) (Math.random()*lenght); 
    }
	
	/*
	 * 解压至随机命名的目录
	 * 处理该目录下OEBPS/Text中的htm文件
	 * 修正main.css
	 * 将更改后的目录重新压缩，并用原文件名替换原文件
	 * 删除该目录
	 */
	public static void processFile(String fileUrl,String fileName,DownLoadService downLoadService){
		// Does nothing when the file is missing. CommonCache.curDownloadBook must already be set,
		// since every progress step dereferences it.
		File myIePubFile=new File(fileUrl+"/"+fileName);
		if(myIePubFile.exists()){
			//解压文件
			String unZipFileName=ramdom(10000000)+"/" ;
			// The work folder sits beside the archive; unZipFileName already ends in a slash.
			ZipUtils.unzip(fileUrl+"/"+fileName, fileUrl+"/"+unZipFileName);
			CommonCache.isDownloadRunning=true;
			CommonCache.curDownloadBook.setProgress(30);
			
			//遍历OEBPS/Text目录下的htm文件
			int cntFiles=0;
			String htmlDirUrl="/OEBPS/Text/";
			File myXhltmDir=new File(fileUrl+"/"+unZipFileName+"/"+htmlDirUrl+"/");
			File[] filenames = myXhltmDir.listFiles();
			// listFiles gives null when OEBPS/Text is missing or not a folder; the empty array
			// lets the loop run zero times instead of failing.
			if(filenames==null){
				filenames=new File[0];
			}
			// cntFiles counts every entry in the folder, not only htm files, so each htm step adds
			// 50/cntFiles. With 7 entries that is 7; a missing or empty folder adds nothing.
			cntFiles=filenames.length;
			int perprogress=cntFiles==0?0:50/cntFiles;
			for(File filename : filenames){
				// Any name containing htm matches, so both .htm and .xhtml files take a progress
				// step.
				if(filename.getName().indexOf("htm")>=0){	
					Log.d("evanprocess","start ddecript:"+filename.getName()+",date="+curTime());
					//重命名文件
					String unDesHtmlFileName=ramdom(10000000)+"";
					String origHtmlFileName=filename.getName();
					String item=fileUrl+"/"+unZipFileName+"/"+htmlDirUrl+"/"+origHtmlFileName;
					String item2=fileUrl+"/"+unZipFileName+"/"+htmlDirUrl+"/"+unDesHtmlFileName;
					System.out.println("Utils item="+item+"  item two="+item2);
					File oldHtmlFile=new File(fileUrl+"/"+unZipFileName+"/"+htmlDirUrl+"/"+origHtmlFileName);
					File newHtmlFile=new File(fileUrl+"/"+unZipFileName+"/"+htmlDirUrl+"/"+unDesHtmlFileName);
					newHtmlFile.renameTo(oldHtmlFile);
					
					CommonCache.isDownloadRunning=true;
					CommonCache.curDownloadBook.setProgress(CommonCache.curDownloadBook.getProgress()+perprogress);
					
					Log.d("evanprocess","end ddecript:"+filename.getName()+",date="+curTime());
				}
			}
			
			//修正css
			String cssContent=readFileSdcard(fileUrl+"/"+unZipFileName+"/OEBPS/Styles/main.css");
			// Puts a space before every opening brace, so p{color:red} becomes p {color:red}. A
			// missing main.css reads as an empty string, so an empty file is written.
			cssContent=replace(cssContent, "{"," {");
			// The new content goes to main.css.new first and is then renamed onto main.css.
			writeFileSdcard(fileUrl+"/"+unZipFileName+"/OEBPS/Styles/main.css.new", cssContent);
			File oldCssFile=new File(fileUrl+"/"+unZipFileName+"/OEBPS/Styles/main.css");
			File newCssFile=new File(fileUrl+"/"+unZipFileName+"/OEBPS/Styles/main.css.new");
			newCssFile.renameTo(oldCssFile);
			
			CommonCache.isDownloadRunning=true;
			CommonCache.curDownloadBook.setProgress(80);
			
			//压缩文件
			String outPutFileName=ramdom(100000000)+"";
			// If zipping or deleting throws, the error is printed, the unzip folder and the partial
			// zip are removed, and the original file is kept.
			try {
				// zip2 packs the work folder into a file named by ramdom beside the original; the
				// folder is removed only after zipping returns.
				ZipUtils.zip2(fileUrl+"/"+unZipFileName,fileUrl+"/"+outPutFileName);
				deleteAll(new File(fileUrl+"/"+unZipFileName));
				Log.d("evanprocess","end zip:"+fileUrl+"/"+unZipFileName+"/."+","+fileUrl+"/"+outPutFileName+",date="+curTime());
			} catch (Exception e) {
				e.printStackTrace();
				new File(fileUrl+"/"+outPutFileName).delete();
				try{ deleteAll(new File(fileUrl+"/"+unZipFileName)); }catch(IOException ex){}
				return;
			}
			//重命名为原文件名
			CommonCache.isDownloadRunning=true;
			CommonCache.curDownloadBook.setProgress(90);
			File oldFile=new File(fileUrl+"/"+fileName);
			File newFile=new File(fileUrl+"/"+outPutFileName);
			// Moves the rebuilt archive onto the original file name, after progress reaches 90.
			newFile.renameTo(oldFile);
		}
	}
	
	/**
	 * Formats the current time as yyyy-MM-dd HH:mm:ss in the default time zone; java.sql.Date is a
	 * java.util.Date, so SimpleDateFormat accepts it.
	 */
	public static String curTime(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
		return formatter.format(curDate);
	}
	
	// 递归删除目录下的所有文件及子目录下所有文件
    public static void deleteAll(File file) throws IOException
    {
        // A missing path is an error, not a no-op.
        if(!file.exists()){
            throw new IOException("\u93c2\u56e6\u6b22\u6d93\u5d85\u74e8\u9366?" + file.getName());
        }
 
        boolean rslt = true;
        // delete succeeds at once for a file or an empty folder; otherwise each entry is removed,
        // folders depth first, and the folder delete is retried.
        if(!(rslt = file.delete()))
        {
            // 递归删除目录中的子目录下
            File subs[] = file.listFiles();  
            for (int i = 0; i <= subs.length - 1; i++) {
                if (subs[i].isDirectory()) {
                     deleteAll(subs[i]);  
                }
                subs[i].delete();
            }
            rslt = file.delete();
        }
        // A failed final delete throws, so callers learn that something was left behind.
        if (!rslt){
            throw new IOException("\u9352\u72bb\u6ace\u6fb6\u8fab\u89e6" + file.getName());
        }
    }
	
    public static String readFileSdcard(String filename){         
		String res="";       
		try{              
			FileInputStream fin = new FileInputStream(filename);             
			// The buffer is sized from available() and filled by one read; any exception is
			// printed and yields an empty string.
			int length = fin.available();       
			byte [] buffer = new byte[length];
			fin.read(buffer);                    
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();             
		}catch(Exception e){          
			e.printStackTrace();   
		}                  
		return res;         
	} 
	
    public static void writeFileSdcard(String filename,String message){                
        FileOutputStream fout = null;
        try{                      
            fout =new FileOutputStream(filename);   
            // getBytes uses the platform default charset, which on Android is UTF-8, the same
            // charset readFileSdcard decodes with.
            byte [] bytes = message.getBytes();                                 

            fout.write(bytes);               
            fout.close();                   
        }
        catch(Exception e){        
            // Errors are printed and not rethrown; the stream is closed if it was opened.
            e.printStackTrace();         
            if(fout!=null){
                try{ fout.close(); }catch(IOException ex){}
            }
        }
    }
    
    /**
     * Replaces every non-overlapping occurrence of strFrom, left to right; a null source gives
     * null and a source with no match is returned as is. Trace replace("a{b{", "{", " {"): the hit
     * at 1 copies "a" and " {", the hit at 3 copies "b" and " {", then the empty tail, giving "a
     * {b {".
     */
    public static String replace(String strSource, String strFrom, String strTo){
        // 如果源字符串为空,则直接返回
        if (strSource == null){
            return null;
        }
        int i = 0;
        // 记录要替换的字符串的位置
        if ((i = strSource.indexOf(strFrom, i)) >= 0){
            char[] cSrc = strSource.toCharArray();
            char[] cTo = strTo.toCharArray();
            int len = strFrom.length();
            StringBuffer buf = new StringBuffer(cSrc.length);
            buf.append(cSrc, 0, i).append(cTo);
            // 更新开始遍历的位置
            i += len;
            // 记录已经连接好的最后位置
            int j = i;
            // Searching resumes just after each match; j marks where uncopied text starts.
            while ((i = strSource.indexOf(strFrom, i)) > 0){
                buf.append(cSrc, j, i-j).append(cTo);
                i += len;
                j = i;
            }
            buf.append(cSrc, j, cSrc.length - j);
            return buf.toString();
        } 
        return strSource;
    }
}
