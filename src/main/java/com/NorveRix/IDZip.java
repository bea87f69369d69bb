package com.NorveRix;

import com.chilkatsoft.CkZip;

import java.io.File;

public class IDZip {
    static {
        System.loadLibrary("chilkat");
    }
    private CkZip zip = new CkZip();
    public CkZip GetNative() { return zip; }

    public IDZip() {
        zip.UnlockComponent("ZIP_UNLOCK_CODE_PLACEHOLDER");
    }

    public static String Zip(String SrcPath) throws Exception {
        return Zip(SrcPath, "");
    }

    public static String Zip(String SrcPath, String DstPath) throws Exception {
        return Zip(SrcPath, DstPath, "");
    }

    public static String Zip(String SrcPath, String DstPath, String Pwd) throws Exception {
        boolean            res;
        boolean            Directory;

        Directory = new File(SrcPath).isDirectory();

        if (DstPath.length() == 0)
            if (Directory || SrcPath.lastIndexOf('.') <= SrcPath.lastIndexOf(File.separator))
                DstPath = SrcPath + ".zip";
            else
                DstPath = SrcPath.substring(0, SrcPath.lastIndexOf('.')) + ".zip";

        CkZip zip = new CkZip();
        res = zip.UnlockComponent("ZIP_UNLOCK_CODE_PLACEHOLDER");
        res = zip.NewZip(DstPath);
        if (res != true)
            throw new Exception(zip.lastErrorText());
        if (Pwd != null && Pwd.length() > 0) {
            zip.SetPassword(Pwd);
            zip.put_PasswordProtect(true);
        }

        if (Directory) { // adding a whole directory
            String AppendFilter = SrcPath.replace("\\", File.separator);
            if (AppendFilter.endsWith(File.separator) == false)
                AppendFilter += File.separator;
            AppendFilter += "*";
            res = zip.AppendFiles(AppendFilter, true);
            if (res != true)
                throw new Exception(zip.lastErrorText());
        }
        else { // or a single file
            res = zip.AppendOneFileOrDir(SrcPath, false);
            if (res != true)
                throw new Exception(zip.lastErrorText());
        }

        res = zip.WriteZipAndClose();
        if (res != true)
            throw new Exception(zip.lastErrorText());
        return DstPath;
    }

    // the algorithm can determine the resulting zip file name automatically, but it is not very reliable
    // so it is best to always pass in the zip file name
    public static String ZipFiles(String[] FileList) throws Exception {
        return ZipFiles(FileList, "");
    }

    public static String ZipFiles(String[] FileList, String DstPath) throws Exception {
        return ZipFiles(FileList, DstPath, "");
    }

    public static String ZipFiles(String[] FileList, String DstPath, String Pwd) throws Exception {
        boolean            res;
        int ii;
        int resDot, resSlash;
        String SrcPath;
        String DirFilter;
        boolean Directory;

        if (FileList.length == 0)
            return "";

        if (DstPath.length() == 0) {
            // try to intelligently determine the destination zip file name
            SrcPath = FileList[0].replace("\\", File.separator);
            resSlash = SrcPath.lastIndexOf(File.separator);
            resDot = SrcPath.lastIndexOf(".");
            if (resDot == -1 || resSlash == -1 || resDot <= resSlash)
                DstPath = SrcPath + ".zip"; // if no . or \ then stick .zip on the end of the first file
            else { // otherwise look for the right most period... and take what's left
                DstPath = SrcPath.substring(0, resDot) + ".zip";
            }
        }

        // the algorithm used here basically looks at all the source file names and tries to determine
        // a common parent directory. All paths will be storied relative to this common parent directory within the zip
        // we do this by looking backward for path separators and keeping tagged on to the end until we find
        // a directory name that is common to all source files.
        String CommonParent = ".";

        for (ii = 0; ii < FileList.length; ii++) {
            if (CommonParent.length() == 0)
                break;

            SrcPath = FileList[ii].replace("\\", File.separator);
            String SrcDir = SrcPath.substring(0, Math.max(SrcPath.lastIndexOf(File.separator), 0));

            if(CommonParent.equals(".")) { // have a common parent yet?
                CommonParent = SrcDir; // then it is this one
            }
            else {
                while (CommonParent.length() > 0) {
                    if (SrcDir.length() >= CommonParent.length())
                        if ((SrcDir + File.separator).substring(0, CommonParent.length() + 1).equalsIgnoreCase(CommonParent + File.separator) == true)
                            break; // everything past here doesn't need to be analyzed

                    if (CommonParent.lastIndexOf(File.separator) == -1) {
                        CommonParent = "";
                        break;
                    }
                    CommonParent = CommonParent.substring(0, CommonParent.lastIndexOf(File.separator));
                }
            }
        }

        CkZip zip = new CkZip();
        res = zip.UnlockComponent("ZIP_UNLOCK_CODE_PLACEHOLDER");
        res = zip.NewZip(DstPath);
        if (res != true)
            throw new Exception(zip.lastErrorText());
        if (Pwd != null && Pwd.length() > 0) {
            zip.SetPassword(Pwd);
            zip.put_PasswordProtect(true);
        }
        if (CommonParent.length() != 0) {
            CommonParent += File.separator; // we want path separator stripped but we do need it to strip it off...
            zip.put_AppendFromDir(CommonParent); // specify to chop off this path
        }

        for (ii = 0; ii < FileList.length; ii++) {
            SrcPath = FileList[ii];
            Directory = false;
            try {
                Directory = new File(SrcPath).isDirectory();
            } catch (Exception ignore) {
            }

            if(Directory) {
                if (SrcPath.endsWith(File.separator) == false)
                    DirFilter = SrcPath + File.separator;
                else
                    DirFilter = SrcPath;
                DirFilter += "*";
            }
            else
                DirFilter = SrcPath;

            if (CommonParent.length() > 0)
                DirFilter = DirFilter.substring(CommonParent.length()); // strip off common parent

            res = zip.AppendFiles(DirFilter, true);
            if (res != true)
                throw new Exception(zip.lastErrorText());
        }
        res = zip.WriteZipAndClose();
        if (res != true)
            throw new Exception(zip.lastErrorText());
        return DstPath;
    }

    public static String Unzip(String SrcPath) throws Exception {
        return Unzip(SrcPath, "");
    }

    public static String Unzip(String SrcPath, String DstPath) throws Exception {
        return Unzip(SrcPath, DstPath, "");
    }

    public static String Unzip(String SrcPath, String DstPath, String Pwd) throws Exception {
        boolean            res;

        CkZip zip = new CkZip();
        res = zip.UnlockComponent("ZIP_UNLOCK_CODE_PLACEHOLDER");

        if (DstPath.length() == 0) {
            DstPath = SrcPath.substring(0, Math.max(SrcPath.lastIndexOf('/'), SrcPath.lastIndexOf('\\')) + 1); // copy upto and including the \
        }
        res = zip.OpenZip(SrcPath);
        if (res != true)
            throw new Exception(zip.lastErrorText());
        if (Pwd != null && Pwd.length() > 0 && zip.get_PasswordProtect() == true)
            zip.SetPassword(Pwd);
        if (zip.Unzip(DstPath) < 0)
            throw new Exception(zip.lastErrorText());
        zip.CloseZip();
        return DstPath;
    }
}
