/*
 * Resolves the app's folders under the base path from Constant and creates each one on first use,
 * so callers can write into it directly. Every subfolder getter goes through getBaseAppFolder, so
 * the base folder is created as well.
 */
package com.pelnerel.accident.softobiz.utilities;

import java.io.File;

/**
 * The app's folders in shared storage, under {@link Constant#PATH}. Each getter creates its folder
 * when it is missing.
 */
public class StoragePath {

    public static File getBaseAppFolder() {
        return folder(new File(Constant.PATH));
    }

    public static File getDBFolder() {
        return folder(new File(getBaseAppFolder(), Constant.DIR_DB));
    }

    public static File getAttachmentFolder() {
        return folder(new File(getBaseAppFolder(), Constant.DIR_ATTACH));
    }

    public static File getBACKUPFolder() {
        return folder(new File(getBaseAppFolder(), Constant.BACKUP));
    }

    public static File getZIPFolder() {
        return folder(new File(getBaseAppFolder(), Constant.ZIP_PATH));
    }

    /**
     * mkdirs also creates missing parents, so getDBFolder works even on a fresh install where the
     * base folder does not exist yet.
     */
    private static File folder(File folder) {
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }
}
