/*
 * Applies an update archive to an installed client. The public updateFiles unpacks the archive
 * into an update-data folder under homePath, stops the running service, copies each extracted
 * entry over its installed counterpart, and then deletes the update folder and the archive. On the
 * isTinyCoreOrUbuntu branch, files go to fixed service and tce "optional" folders. Otherwise each
 * file is backed up into an oldVersion folder, swapped in by a helper thread, and followed by a
 * refresh of agent/libs. Results travel as three-slot string arrays (status, code, ErrorMsg text),
 * and a null status from a stop method means no error. Starting the service again is a separate
 * public call that updateFiles does not make.
 */
package com.company.updater.softwareUpdater;

import com.company.updater.ErrorMsg;
import com.company.updater.UnzipUtil;
import com.company.updater.UpdaterUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUpdater{

	private static final Logger LOG = LoggerFactory.getLogger(ClientUpdater.class);
	/**
	 * Per-file working paths set by updateOrInsertFile; being static, they are overwritten on
	 * every file and shared by all instances.
	 */
	private static String oldFilePath = "";
	private static String newFilePath = "";
	private static String backupOldPath = "";
	/**
	 * Becomes true after any stop method finishes without error and is only ever set to true;
	 * updateOrInsertFile reads it to decide whether to stop services again on Windows.
	 */
	private static boolean comProxyIsStopped = false;
	/**
	 * Upper bound, in milliseconds, for the busy-wait on the file-swap thread in changeFile.
	 */
	private static final long timeOut = 30 * 1000;
	/**
	 * Pause applied by waitStopServices after a stop attempt that reported no error.
	 */
	private static final long COMPPROXY_STOP_TIME_OUT = 15000; //milliseconds
	/**
	 * Starts with a separator, so it is appended directly to homePath without adding another one.
	 */
	private static final String AGENT_LIBS_FOLDER_NAME = File.separator + "agent" + File.separator + "libs";

	/**
	 * Script name and folders used only by the isTinyCoreOrUbuntu branch; that branch reads new
	 * files from servicePath's update-data folder rather than from homePath.
	 */
	private static String serviceName = "comproxy.sh";
	private static String servicePath = "/home/tc/storage/comproxy";
	private static String localServicePath = "/usr/local/comproxy";
	private static String homePath = "";
	private String archiveName = "";
	/**
	 * Exact, case-sensitive names skipped during update; each constructor call appends
	 * excludeNames again and each updateFiles call appends one platform name, so the static list
	 * only grows, which is harmless for contains.
	 */
	private static List<String> excludeFiles = new ArrayList<>();
	private static String[] excludeNames =
			new String[]{"AgentService.ini", "ComProxy.ini", "Comproxy.sh", "logs", "ComProxyUpdater.jar"};
	/**
	 * Candidate charsets that getCmdEncoding matches against the code page reported by chcp.
	 */
	private static String[] winCmdEncoding = {"CP866", "CP850", "CP1252", "UTF-8"};

	public ClientUpdater(String homePath){
		// homePath is static, so the most recently constructed instance decides the root for every
		// instance.
		ClientUpdater.homePath = homePath;
		excludeFiles.addAll(Arrays.asList(excludeNames));
	}

	public String[] updateFiles(String archiveName){
		// Kept so deleteClientUpdateDataAndDir can remove the archive from homePath afterwards.
		this.archiveName = archiveName;
		return updateFiles(UnzipUtil.subFolderUnZip(archiveName, homePath));
	}

    private String[] updateFiles(String[] jarNames) {
        String[] resultData;

        // Each platform adds one name to the exclusions before stopping the service; a stop
        // failure returns before any file is touched or the update data is removed.
        if (UpdaterUtils.isLinux()) {
            excludeFiles.add("KSL.exe");
            resultData = stopComProxyAndAgentNix();

        } else {
            excludeFiles.add("KslCo");
            resultData = stopComProxyAndAgentWin();
        }

        if (resultData[0] != null) {
            return resultData;
        }

        // resultData here is the stop result, whose status is null, so it is filled in place.
        if (jarNames.length == 0) {
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = ErrorMsg.ERROR_EXTR_FILE;
            return resultData;
        }

        //for TinyCore and Ubuntu
        if (UpdaterUtils.isTinyCoreOrUbuntu()) {
            resultData = updateTinyCoreFile(jarNames);
        } else {
            for (String jarName : jarNames) {

                LOG.info(" -- File {} --", jarName);

                // Matching uses whole extracted names; an excluded name only logs and continues.
                if (excludeFiles.contains(jarName)) {
                    LOG.error(" Skip File {} ", jarName);
                    continue;
                }

                resultData = updateOrInsertFile(jarName);
                // The first file whose status is not the SUCCESS literal aborts the remaining
                // names, and the update data is still removed before returning.
                if (resultData[0] != "SUCCESS") {
                    deleteClientUpdateDataAndDir();
                    return resultData;
                }
            }
        }

        // Reached after the branch finishes. The generic loop leaves the last file's result here,
        // and if every name was excluded (e.g. only "logs"), the stop result with a null status is
        // returned.
        deleteClientUpdateDataAndDir();

        return resultData;
    }

    //only for tcore
    private String[] updateTinyCoreFile(String[] jarNames){
    	// Copies each name from servicePath's update-data folder into localServicePath, routing
    	// package files to the tce folder. It stops at the first failure and returns SUCCESS only
    	// when every non-skipped name was handled.
    	LOG.error("Update files for TinyCore/Ubuntu");
		String[] resultData = new String[3];

		for (String jarName : jarNames) {
			LOG.info(" -- File {} --", jarName);
			// KSL.exe is also skipped here regardless of letter case, on top of the exact-match
			// exclusion list.
			if (excludeFiles.contains(jarName) || jarName.equalsIgnoreCase("KSL.exe")) {
				LOG.error(" Skip File {} ", jarName);
				continue;
			}

			try {
				// The non-short-circuit | evaluates all three suffix tests. A false result from
				// updateTczFile is thrown so the shared catch reports it as a copy error.
				if (jarName.endsWith(".tcz") | jarName.endsWith(".md5.txt") | jarName.endsWith(".tcz.dep")) {
					if (!updateTczFile(jarName)){
						throw new Exception("Error updateFiles file " + jarName);
					}

					continue;
				}

				File localUserFile =
						new File(localServicePath + File.separator + jarName);
				File newFile = new File(servicePath + File.separator + UnzipUtil.UPDATE_DATA_FOLDER + File.separator + jarName);

				// Both canonical paths must stay under their roots; a name such as "../x.jar"
				// resolves outside localServicePath and ends in the catch as ERROR_COPY_FILE.
				if (!isInsideFolder(new File(localServicePath), localUserFile)
						|| !isInsideFolder(new File(servicePath + File.separator + UnzipUtil.UPDATE_DATA_FOLDER), newFile)) {
					throw new Exception("Invalid file name " + jarName);
				}

				if (localUserFile.exists()) {
					LOG.error("Exist file {}", localUserFile.getAbsoluteFile());
					// An existing target is removed through DeleteFileThread before copying; if
					// the delete fails, the loop stops with ERROR_DELETE_FILE.
					if (DeleteFileThread.deleteFile(localUserFile)) {
						if (!copyFile(newFile, localUserFile)) {
							LOG.error("Can not replace file {}", localUserFile);

							resultData[0] = "ERROR";
							resultData[1] = "1";
							resultData[2] = ErrorMsg.ERROR_COPY_FILE + jarName;
							return resultData;
						} else {
							LOG.error("Copy file is successful {}", localUserFile);
						}
					} else {
						LOG.error("Can not delete file {}", localUserFile);

						resultData[0] = "ERROR";
						resultData[1] = "1";
						resultData[2] = ErrorMsg.ERROR_DELETE_FILE + jarName;
						return resultData;
					}
				} else {
					LOG.error("Not exist file {}", localUserFile.getAbsoluteFile());
					// Creates missing parent folders so that nested names like "lib/a.jar" can be
					// written.
					if (localUserFile.getParentFile() != null && !localUserFile.getParentFile().exists()) {
						localUserFile.getParentFile().mkdirs();
					}
					if (!copyFile(newFile, localUserFile)) {
						LOG.error("Can not copy file {}", localUserFile);
						resultData[0] = "ERROR";
						resultData[1] = "1";
						resultData[2] = ErrorMsg.ERROR_COPY_FILE + jarName;
						return resultData;
					}
				}

			} catch (Exception e) {
				LOG.error("Can not updateFiles file {}", jarName, e);

				resultData[0] = "ERROR";
				resultData[1] = "1";
				resultData[2] = ErrorMsg.ERROR_COPY_FILE + jarName;
				return resultData;
			}
		}

		resultData[0] = "SUCCESS";
		return resultData;
	}

	private void deleteClientUpdateDataAndDir() {
		// Clears the update-data folder recursively and then removes the folder itself;
		// File.delete results are ignored, so leftovers are not reported.
		File dir = new File(homePath + File.separator + UnzipUtil.UPDATE_DATA_FOLDER);
		if (dir.isDirectory()) {
			for (File c : dir.listFiles())
				delete(c);
		}

		dir.delete();

		// удаляем архив с обновлением
		File archive = new File(homePath + File.separator + this.archiveName);
		// The archive path is homePath joined with the name recorded by the public updateFiles.
		if (archive.exists()){
			LOG.info("Delete {}", archive.getAbsolutePath());
			archive.delete();
		}
	}

	//only for tcore
	private boolean updateTczFile(String fileName) throws IOException {
		// Replaces one package file in the tce "optional" folder. A missing tce dir throws
		// NullPointerException("No tce dir"), which updateTinyCoreFile's catch turns into an error
		// result.
		LOG.info("Update tcz : {}", fileName);
		String tcePath = Objects.requireNonNull(UpdaterUtils.getTceDirPath(), "No tce dir");
		tcePath = tcePath + File.separator + "optional" + File.separator;

		File tceDirFile = new File(tcePath + fileName);
		File tceSourceFile = new File(servicePath + File.separator + UnzipUtil.UPDATE_DATA_FOLDER + File.separator + fileName);
		// Rejects names whose canonical target or source would leave the tce folder or the
		// update-data folder.
		if (!isInsideFolder(new File(tcePath), tceDirFile)
				|| !isInsideFolder(new File(servicePath + File.separator + UnzipUtil.UPDATE_DATA_FOLDER), tceSourceFile)) {
			LOG.error("Invalid file name {}", fileName);
			return false;
		}
		// An existing target must be deleted first; a failed delete returns false without
		// attempting the copy.
		if (tceDirFile.exists()) {
			if (DeleteFileThread.deleteFile(tceDirFile)){
				return copyFile(tceSourceFile, tceDirFile);
			}else {
				return false;
			}
		}else {
			return copyFile(tceSourceFile, tceDirFile);
		}
	}

    /**
     * Runs only when the update carries an agent/libs folder. It makes the target tree, deletes
     * the target's top-level entries, and then copies the new top-level entries as files.
     */
    private void replaceAgentLibsFolders() throws IOException {
        File agentFolderForUpdate =
                new File(homePath + AGENT_LIBS_FOLDER_NAME);
        File agentFolderWithUpdate = new File(
                homePath + File.separator + UnzipUtil.UPDATE_DATA_FOLDER + AGENT_LIBS_FOLDER_NAME);

        if (agentFolderWithUpdate.exists()) {
            makeTreeDirs(agentFolderForUpdate);
            deleteAgentFiles(agentFolderForUpdate);
            copyFolder(agentFolderWithUpdate, agentFolderForUpdate);
        }
    }

    /**
     * Maps an absolute path inside the update-data folder to the same relative path under
     * homePath. For a folder named upd, "/h/upd/a/b.jar" is cut just after "/upd", giving
     * "/a/b.jar", so the target becomes homePath + "/a/b.jar".
     */
    private String[] copyNewFile(String fileName) {

        String[] resultData = new String[3];
        //Cut path to copy file to
        String pathForNewFile = fileName.substring(
                fileName.indexOf(File.separator + UnzipUtil.UPDATE_DATA_FOLDER + File.separator)
                        + (File.separator + UnzipUtil.UPDATE_DATA_FOLDER).length());
        File fileForUpdate = new File(homePath + pathForNewFile);
        File fileWithUpdate = new File(fileName);

        // Parents are created before copying; a source that does not exist copies nothing and
        // still yields SUCCESS.
        makeTreeDirs(fileForUpdate.getParentFile());

        try {
            if (fileWithUpdate.exists() && !copyFile(fileWithUpdate, fileForUpdate)) {
                throw new IOException("Can not copy file " + fileForUpdate);
            }
        } catch (Exception e) {
            LOG.error("Can not updateFiles agent folder");
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = ErrorMsg.ERROR_COPY_FILE + fileForUpdate;
            return resultData;
        }

        resultData[0] = "SUCCESS";
        return resultData;
    }

		private void delete(File file) {
		// listFiles returns null for a plain file, which is then deleted directly; directories are
		// emptied depth-first, with a delete of the directory tried after each child.
		File[] fileList = file.listFiles();
		if (fileList != null) {
			for (File childFile : fileList) {

				if (childFile.isDirectory()) {
					delete(childFile);
				}
				else {
					childFile.delete();
				}

				file.delete();
			}
		}
		else {
			file.delete();
		}
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// Canonical forms resolve ".." and links before comparing, and Path.startsWith compares
		// whole name elements, so "/a/bc" is not inside "/a/b".
		return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
	}

	/**
	 * Precondition: file is an existing directory; the caller makes it first.
	 */
	private void deleteAgentFiles(File file) {
		File[] fileList = file.listFiles();
		// Only direct children are removed, and each File.delete result is ignored.
		for (File f : fileList) {
			f.delete();
		}
	}

	public static void copyFolder(File src, File dest) throws IOException{
		// Flat copy: every name listed in src is streamed through a 1024-byte buffer into a file
		// of the same name in dest, which must already exist.
		String[] files = src.list() ;

		if(files != null) {
			for(String file: files) {
				InputStream in = new FileInputStream(src + File.separator + file);
				OutputStream out = new FileOutputStream(dest + File.separator + file);

				byte[] buffer = new byte[1024];

				int length;
				while ((length = in.read(buffer)) > 0){
					out.write(buffer, 0, length);
				}

				in.close();
				out.close();
				LOG.info("Copy {}", dest.getAbsolutePath());
			}
		}
	}

	private String[] updateOrInsertFile(String newFileName) {
		// Backs up the installed file if present, then swaps or inserts the new one. The status is
		// SUCCESS, ERROR, or neither when the new file is missing.
		String[] resultData = new String[3];

		try {
			LOG.info("Start updateFiles file {}", newFileName);
			File homeDir = new File(homePath);
			File newFile = new File(homeDir.getAbsolutePath() + File.separator + UnzipUtil.UPDATE_DATA_FOLDER + File.separator + newFileName);
			oldFilePath = homeDir.getAbsolutePath() + File.separator + newFileName;
			newFilePath = newFile.getAbsolutePath();

			// Both the new file and the installed target must resolve inside their roots, so names
			// that climb out with ".." are refused.
			if (!isInsideFolder(new File(homeDir.getAbsolutePath() + File.separator + UnzipUtil.UPDATE_DATA_FOLDER), newFile)
					|| !isInsideFolder(homeDir, new File(oldFilePath))) {
				LOG.error("Invalid file name {}", newFileName);

				resultData[0] = "ERROR";
				resultData[1] = "1";
				resultData[2] = ErrorMsg.ERROR_COPY_FILE + newFileName;
				return resultData;
			}

			// A name listed by the unpacker but absent on disk yields a status that is neither
			// ERROR nor SUCCESS.
			if (!newFile.exists()) {
				LOG.info("New file is not exist {}", newFile.getAbsoluteFile());

				resultData[0] = "";
				resultData[1] = "";
				resultData[2] = "";
				return resultData;
			}

			File oldFile = new File(oldFilePath);

			LOG.info("New file Path : " + newFilePath);

			// The backup goes to homePath/oldVersion with an "old_" prefix. For "lib/a.jar" this
			// is oldVersion/old_lib/a.jar, whose parent the mkdirs below creates.
			if (oldFile.exists()) {
				LOG.info("Old file Path : " + oldFilePath);
				File oldVerisonDir = new File(homeDir.getAbsolutePath() + File.separator + "oldVersion");
				oldVerisonDir.mkdir();
				backupOldPath = oldVerisonDir.getAbsolutePath() + File.separator + "old_" + newFileName;
				LOG.info("Old file directory path : " + backupOldPath);
				File backupFile = new File(backupOldPath);

				if (!isInsideFolder(oldVerisonDir, backupFile)) {
					LOG.error("Invalid file name {}", newFileName);

					resultData[0] = "ERROR";
					resultData[1] = "1";
					resultData[2] = ErrorMsg.ERROR_COPY_FILE + oldFile.getName();
					return resultData;
				}

				backupFile.getParentFile().mkdirs();
				try {
					if (!copyFile(oldFile, backupFile)) {
						throw new IOException("Can not copy file " + backupFile);
					}
				} catch (IOException e) {
					LOG.error("Error {}", e);

					resultData[0] = "ERROR";
					resultData[1] = "1";
					resultData[2] = ErrorMsg.ERROR_COPY_FILE + oldFile.getName();
					return resultData;
				}
			}
			//stop comproxy and agent
			if (!comProxyIsStopped && !UpdaterUtils.isLinux()) {
                resultData = waitStopServices();
				if (resultData[0] != null)
					return resultData;
			}


			// Existing targets go through the timed swap thread; new ones are copied by
			// copyNewFile, which rebuilds the target path from newFilePath.
			if (oldFile.exists())
				resultData = changeFile(new File(newFilePath), new File(oldFilePath));
			else {
				resultData = copyNewFile(newFilePath);
			}
		} catch (Throwable tw) {
			LOG.error(tw.getMessage() + " " + tw.getLocalizedMessage());
			resultData = new String[]{"ERROR", "1", ErrorMsg.ERROR_COPY_FILE + newFileName};
		}
		return resultData;
	}

    private String[] waitStopServices() throws InterruptedException {
        // Sleeps only after a stop that reported no error; an error result is returned at once.
        String[] resultData = stopComProxyAndAgentWin();
        if (resultData[0] != null) {
            return resultData;
        } else {
            Thread.sleep(COMPPROXY_STOP_TIME_OUT);
        }
        return resultData;
    }

    private String[] changeFile(File newFile, File oldFile) {

		String[] resultData = new String[3];

		// Starts the swap thread and polls it without sleeping. After 30 seconds it interrupts the
		// thread and reports ERROR_CHANGE_FILE, and it also fails if the thread ends without
		// copying.
		ChangeFileThread changeFileThread = new ChangeFileThread(newFile, oldFile);
		changeFileThread.start();
		long timePoint = System.currentTimeMillis();
		while (changeFileThread.isAlive()) {
			if (timePoint + timeOut < System.currentTimeMillis()) {
				changeFileThread.interrupt();
				LOG.error("Time out error delete file");

				resultData[0] = "ERROR";
				resultData[1] = "1";
				resultData[2] = ErrorMsg.ERROR_CHANGE_FILE + newFile.getName();
				return resultData;
			}
		}
		if (!changeFileThread.isCopied()) {
			resultData[0] = "ERROR";
			resultData[1] = "1";
			resultData[2] = ErrorMsg.ERROR_CHANGE_FILE + newFile.getName();
			return resultData;
		}
		LOG.info("updateFiles successful");


		try {
			// Agent libs are refreshed after every successful swap, not once per update.
			replaceAgentLibsFolders();
		} catch (IOException e) {
			LOG.error("Can not updateFiles agent folder");

			resultData[0] = "ERROR";
			resultData[1] = "1";
			resultData[2] = ErrorMsg.ERROR_CHANGE_FILE + newFile.getName();
			return resultData;
		}

		resultData[0] = "SUCCESS";
		return resultData;
	}

	public static boolean copyFile(File sourceFile, File destFile) throws IOException {
		// Creates the target if needed and lets FileOutputStream truncate it. The whole source
		// size is transferred in one transferFrom call; failures inside the try return false, but
		// errors while closing in finally propagate as IOException.
		FileChannel source = null;
		FileChannel destination = null;

		try {
			if (!destFile.exists()) {
				destFile.createNewFile();
			}
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			LOG.info("Try Copy {} size {} to {}", sourceFile.getAbsolutePath(), source.size(), destFile.getAbsolutePath());
			destination.transferFrom(source, 0, source.size());
			LOG.info("Copy " + sourceFile.getAbsolutePath() + " to " + destFile.getAbsolutePath() + " successful");
			return true;
		} catch (Exception e) {
			LOG.error("Error copy {} to {} {}", sourceFile.getAbsolutePath(), destFile.getAbsolutePath(), e);
			return false;
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	public File makeTreeDirs(File dirFile){
		// Recursively creates missing ancestors before the folder itself; mkdir results are
		// ignored and the same File is returned.
		if (!dirFile.exists()){
			File parentDirFile = dirFile.getParentFile();

			if (parentDirFile.exists()){
				dirFile.mkdir();
				return dirFile;
			}

			makeTreeDirs(parentDirFile);

			dirFile.mkdir();
			return dirFile;
		}else{
			return dirFile;
		}
	}

    private static void stopComProxyAndAgentWinByNet(String encoding) {
        // Output is read only while bytes are already available and is decoded with the given
        // charset just for logging; the exit code is not checked.
        LOG.info("Execute {}", "net stop ComProxy");
        try {
            Process process = Runtime.getRuntime().exec("net stop ComProxy");

            String line = "";
            BufferedInputStream bis = new BufferedInputStream(process.getInputStream());

            int size = 0;
            while ((size = bis.available()) > 0) {
                byte[] byteLine = new byte[size];
                bis.read(byteLine);

                line = new String(byteLine, encoding);
                LOG.info(line);
            }

            bis.close();
            process.waitFor();
        } catch (Exception e) {
            LOG.error("Error stop ComProxy by NET {}", e);
        }

    }


    private static void stopComProxyAndAgentWinBySC(String encoding)  {
        // Runs sc through cmd.exe; as with the net variant, failures are only logged.
        LOG.info("Execute {}", "sc stop ComProxy");

        try {
            String[] script = {"cmd.exe", "/c", "sc", "stop", "ComProxy"};
            Process process = Runtime.getRuntime().exec(script);
            BufferedInputStream bis = new BufferedInputStream(process.getInputStream());
            int size = 0;
            String line = "";
            while ((size = bis.available()) > 0) {
                byte[] byteLine = new byte[size];
                bis.read(byteLine);
                line = new String(byteLine, encoding);
                LOG.info(line);
            }
            bis.close();
            process.waitFor();
        } catch (Exception e) {
            LOG.error("Error stop ComProxy by SC {}", e);
        }

    }
    public static String[] stopComProxyAndAgentWin() {
        // Resolves the console charset, asks the service to stop over a local HTTP endpoint, and
        // runs net stop. It then retries sc stop up to four times, 2 seconds apart, while a query
        // still reports the service running.
        String[] resultData = new String[3];

        int attemptBorder = 4;
        try {
            LOG.info("Stopping ComProxy and Agent on Windows");

            String encoding = getCmdEncoding();

            sendStopComProxy();

            LOG.info("Execute {}", "sc stop ComProxy");
            stopComProxyAndAgentWinByNet(encoding);

            int attempt = 0;
            while (isComProxyRunning() && attempt < attemptBorder) {
                stopComProxyAndAgentWinBySC(encoding);
                attempt++;
                Thread.sleep(2 * 1000);
            }

            // After at most four retries (8 seconds of sleeps), a service still running becomes an
            // ERROR_STOP_COMPROXY result.
            if (isComProxyRunning()) {
                throw new Exception("ComProxy is not stopped");
            }

            comProxyIsStopped = true;

            LOG.info("Stop ComProxy successful");
        } catch (
                Exception e) {
            LOG.error("Error stop ComProxy " + e);
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = ErrorMsg.ERROR_STOP_COMPROXY;
        }

        return resultData;
    }

    private static void sendStopComProxy() {
        // With doOutput set, HttpURLConnection sends the empty body as a POST. Connect and read
        // each time out after 5 seconds, and any failure is only logged.
        try {
            LOG.info("Send stop ComProxy ...");
            String url = "http://127.0.0.1:5321/stopMonitor& HTTP";
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            LOG.info("Send {} {} {}", url, connection.getRequestMethod(), connection.getRequestProperties());
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(5 * 1000);
            connection.setDoOutput(true);
            connection.connect();

            OutputStream os = connection.getOutputStream();
            os.flush();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer response = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            LOG.info("Send stop response {}", response.toString());
            LOG.info("Finish send stop ComProxy");
        } catch (Throwable e) {
            LOG.error("Error send stop ComProxy {}", e.getMessage());
        }
    }

    //Cmd encoding
    private static String getWindowsCmdEncoding() throws IOException, InterruptedException {
        // Waits for chcp to end and keeps the text after the last ": ", trimmed; output ending in
        // ": 866" gives "866".
        String[] script = {"cmd.exe", "/c", "chcp"};
        LOG.info("Execute {}", "cmd.exe /c chcp");
        Process process = Runtime.getRuntime().exec(script);

        String line = "";
        String encoding = "";

        BufferedInputStream bis = new BufferedInputStream(process.getInputStream());
        process.waitFor();

        int size = 0;
        while ((size = bis.available()) > 0) {
            byte[] byteLine = new byte[size];
            bis.read(byteLine);

            line = new String(byteLine);
            encoding = line.substring(line.lastIndexOf(": ") + 2).trim();

            LOG.info("WindowsCmdEncoding : {}", encoding);
        }

        return encoding;
    }

    private static String getCmdEncoding() {
        // Defaults to cp866. A candidate wins when it contains the reported text, and later
        // matches override earlier ones; "1252" picks CP1252, while an unlisted page such as
        // "65001" keeps the default.
        String cmdEncodingForRead = "cp866";
        try {
            String currentCmdEncoding = getWindowsCmdEncoding();
            for (String suppurtEncoding : winCmdEncoding) {
                if (suppurtEncoding.contains(currentCmdEncoding)) {
                    cmdEncodingForRead = suppurtEncoding;
                }
            }
            LOG.info("Set Cmd Encoding : {}", cmdEncodingForRead);
        } catch (Exception e) {
            LOG.error("Error get Encoding {}", e);
        }

        return cmdEncodingForRead;
    }

    //проверка работы службы
    private static boolean isComProxyRunning() throws InterruptedException, IOException {
        LOG.info("Check isComProxyRunning");
        // cmd.exe runs the sc query | find pipeline, and find /C prints a count of matching lines;
        // only a first line of exactly "1" counts as running.
        String[] script = {"cmd.exe", "/c", "sc", "query", "ComProxy", "|", "find", "/C", "\"RUNNING\""};
        Process process = Runtime.getRuntime().exec(script);
        BufferedReader bir = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        if ((line = bir.readLine()) != null) {
            LOG.info("ComProxy is running : " + "1".equals(line));
            if (line.equals("1")) {
                process.waitFor();
                return true;
            }
            process.waitFor();
        }
        return false;
    }

    public static String[] stopComProxyAndAgentWinDreamkas() {
		// Plain net stop: the flag is set once the process exits, whatever its exit code, and only
		// exceptions produce an error.
		String[] resultData = new String[3];
		try {
			LOG.info("Stopping ComProxy and Agent");
			Process process = Runtime.getRuntime().exec("net stop ComProxy");
			process.waitFor();
			comProxyIsStopped = true;
			LOG.info("Stop ComProxy successful");
		} catch (IOException e) {
			LOG.error("Error stop ComProxy " + e.getMessage());

			resultData[0] = "ERROR";
			resultData[1] = "1";
			resultData[2] = ErrorMsg.ERROR_STOP_COMPROXY;
		} catch (InterruptedException e1) {
			LOG.error("Error interrupt stop ComProxy " + e1.getMessage());

			LOG.error("Error stop ComProxy " + e1.getMessage());

			resultData[0] = "ERROR";
			resultData[1] = "1";
			resultData[2] = ErrorMsg.ERROR_STOP_COMPROXY;
		}
		return resultData;
	}

	public static String[] stopComProxyAndAgentNix() {
		// Runs the stop command through sudo and waits for it; the exit status is not inspected,
		// so only an exception makes the status non-null.
		String[] resultData = new String[3];
		try {
			if (UpdaterUtils.isTinyCoreOrUbuntu()) {
				LOG.info("Stopping ComProxy and Agent on Linux TC");
				String[] commandForRun = {"sudo", servicePath + "/" + serviceName, "stop_srv"};
				Runtime.getRuntime().exec(commandForRun).waitFor();
			} else {
				LOG.info("Stopping ComProxy and Agent on Linux");
				String[] commandForRun = {"sudo", "bash", "/etc/init.d/comproxy", "stop", "srv"};
				Runtime.getRuntime().exec(commandForRun).waitFor();
			}

			comProxyIsStopped = true;

			LOG.info("Stop ComProxy successful");
		} catch (IOException e) {
			LOG.error("Error stop ComProxy " + e.getMessage());

			resultData[0] = "ERROR";
			resultData[1] = "1";
			resultData[2] = ErrorMsg.ERROR_STOP_COMPROXY;
		} catch (InterruptedException e1) {
			LOG.error("Error interrupt stop ComProxy " + e1.getMessage());

			LOG.error("Error stop ComProxy " + e1.getMessage());

			resultData[0] = "ERROR";
			resultData[1] = "1";
			resultData[2] = ErrorMsg.ERROR_STOP_COMPROXY;
		}
		return resultData;
	}

    private void stopAgent(String PID) throws IOException {
        // Forcibly ends a process by PID without waiting for it, and the rethrown IOException
        // drops the original cause.
        String cmd = "taskkill /F /PID " + PID;

        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            throw new IOException("Error Stop Agent");
        }
    }

    public void startComProxyAndAgent(){
        // Dispatches to the platform-specific start method chosen by the same test used for
        // stopping.
        if (UpdaterUtils.isLinux()) {
            startComProxyAndAgentNix();
        } else {
            startComProxyAndAgentWin();
        }
    }

	public void startComProxyAndAgentWin(){
		// Failures are only logged, so callers cannot tell whether the start succeeded.
		try{
			LOG.info("Starting ComProxy and Agent");
			Process process = Runtime.getRuntime().exec("net start ComProxy");
			process.waitFor();
			LOG.info("Start ComProxy and Agent successful");
		}catch(IOException e){
			LOG.error("Error start ComProxy and Agent " + e.getMessage());
		}catch(InterruptedException e1){
			LOG.error("Error interrupt start ComProxy and Agent " + e1.getMessage());
		}
	}

	public void startComProxyAndAgentNix(){
		try{
			// Mirrors stopComProxyAndAgentNix: the service script with "start" on the
			// isTinyCoreOrUbuntu branch, otherwise the init.d script.
			if (UpdaterUtils.isTinyCoreOrUbuntu()) {
				LOG.info("Starting ComProxy and Agent on Linux TC");

				String [] commandForRun = {"sudo", servicePath + "/" + serviceName, "start"};
				Runtime.getRuntime().exec(commandForRun).waitFor();
			} else {
				LOG.info("Starting ComProxy and Agent on Linux");

				String [] commandForRun = {"sudo", "bash", "/etc/init.d/comproxy", "start"};
				Runtime.getRuntime().exec(commandForRun).waitFor();
			}

			LOG.info("Start ComProxy and Agent successful");
		}catch(IOException e){
			LOG.error("Error start ComProxy and Agent " + e.getMessage());

		}catch(InterruptedException e1){
			LOG.error("Error interrupt start ComProxy and Agent " + e1.getMessage());
		}
	}
}
