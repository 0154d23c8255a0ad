package net.zenvanor.filesync.database.data;

import lombok.Getter;
import lombok.Setter;

import net.zenvanor.vinject.annotation.database.Entity;

/**
 * One uploaded folder: its zip and the directory hash, stored under the entry name.
 */
@Getter
@Setter
@Entity("vortexfilesync_folders")
public class UploadData {

    private String name;
    private String path;
    private byte[] data;
    private String hash;

}
