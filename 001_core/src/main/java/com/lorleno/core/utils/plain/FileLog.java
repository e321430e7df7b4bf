/*
 * A Log subclass that appends each message to a file named after the class, inside logPath. getLog
 * keeps one instance per class name in a static map and replaces an instance once it is closed.
 * Every write goes through append, which locks on the writer, writes the stack trace of the
 * exception and of each cause, and flushes after every 101 appends. An IOException closes the
 * instance, so the next getLog for that class opens a fresh file.
 */
package com.lorleno.core.utils.plain;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public final class FileLog extends Log{
	private final FileWriter fw;
	private boolean isClose;
	/**
	 * Fills a list with the byte 65 in a loop and prints a counter on each outer pass; it writes
	 * no log.
	 */
	public static void main(String[] args) {
		List<Byte> list = new ArrayList<Byte>();
		int index = 0;
		for(int i=0;i<1000000;i++){
			for(int j=0;j<100000;j++)
				list.add((byte) 65);
			System.out.println(index++);
		}
	}

	private FileLog(String fileName) throws IOException {
		this(new File(fileName));
	}
	/**
	 * Creates the file if it is missing. The writer opens in append mode, so earlier entries are
	 * kept.
	 */
	private FileLog(File f) throws IOException{
		if(!f.exists()) f.createNewFile();
		fw = new FileWriter(f, true);
	}

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
	private static final String getThisDate() {
		return sdf.format(new Date());
	}
	/** key 为className valie 为log实例*/
	private static final Map<String, FileLog> logs = new HashMap<String, FileLog>();
	/**"d:/log" logPath的默认值, 如果想改变目录可以用 setLogPath来动态改变*/
	private static String logPath;
	static{
		// Runs at class load, so the default directory exists before any getLog call.
		setLogPath("d:/log");
	}
	/**动态设置日志保存目录*/
	public static void setLogPath(String logPath) {
		FileLog.logPath = logPath;
		// Adds a trailing separator so that path plus class name lands inside the directory; for
		// example, "logs" becomes "logs/" on Unix. The check uses the raw argument for mkdirs.
		if(!FileLog.logPath.endsWith(File.separator)) FileLog.logPath+=File.separator;
		File f = new File(logPath);
		if(!f.exists()) f.mkdirs();
	}
	/**
	 * 根据o中的className获得一个Log实例.可以将这个日志对应到特定文件中.
	 * 实例放在一个容器中.
	 * @param o 对象或类
	 */
	public static FileLog getLog(Object o){
		if(o instanceof Class) return getLog((Class<?>)o);
		return getLog(o.getClass());
	}

	public static FileLog getLog(Class<?> c){
		FileLog log;
		synchronized (logs) {
			String name = c.getName();
			log = logs.get(name);
			// If opening the file fails, the trace is printed and null is stored and returned. The
			// next call then tries to open the file again.
			if(null==log||log.isClose){
				String path = FileLog.logPath+name;
				try {
					log = new FileLog(path);
				} catch (IOException e) {
					e.printStackTrace();
				}
				logs.put(name, log);
			}
		}
		return log;
	}
	private int index;
	/**
	 * Flush threshold: index counts appends, including nested cause appends, and reaching 101
	 * triggers a flush.
	 */
	private int maxUnflushed = 100;
	private void append(String string) {
		append(string, null);
	}
	@Override
	public void d(Object msg) {
		append(getThisDate() + "	 debug: 	" + msg.toString());
	}
	@Override
	public void d(Object msg, Throwable e) {
		append(getThisDate() + "	 debug: 	" + msg.toString(), e);
	}
	@Override
	public void i(Object msg) {
		append(getThisDate() + "	 info: 	" + msg.toString());
	}
	@Override
	public void i(Object msg, Throwable e) {
		append(getThisDate() + "	 info: 	" + msg.toString(), e);
	}
	@Override
	public void w(Object msg) {
		append(getThisDate() + "	 warn: 	" + msg.toString());
	}
	@Override
	public void w(Object msg, Throwable e) {
		append(getThisDate() + "	 warn: 	" + msg.toString(), e);
	}
	@Override
	public void e(Object msg) {
		append(getThisDate() + "	 error: 	" + msg.toString());
	}
	@Override
	public void e(Object msg, Throwable e) {
		append(getThisDate() + "	 error: 	" + msg.toString(), e);
	}
	/**这个方法是加入日志到文件的入口,线程安全*/
	public void append(String title, Throwable e) {
		try {
			synchronized (fw) {
				// A null title is used by the cause recursion, so only the cause's frames are
				// written.
				if(null!=title) fw.write(title+"\n");
				if(null!=e){
					for (StackTraceElement ste : e.getStackTrace()) {
						fw.write("	at " + ste+"\n");
					}
					Throwable ourCause = e.getCause();
					if (ourCause != null){
						// Recurses under the same lock, which Java monitors allow because they are
						// reentrant. Each cause level also advances index.
						append(null, ourCause);
					}
				}
				if(++index>maxUnflushed){
					index = 0;
					fw.flush();
				}
			}
		} catch (IOException e1) {
			// Any write failure closes the writer and marks the instance closed.
			close();//写入失败时关闭
		}
	}
	/**释放磁盘资源*/
	public final void close(){
		// Set first, so getLog stops handing out this instance even if flush or close fails.
		isClose = true;
		try {
			fw.flush();/*强制提交*/
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
