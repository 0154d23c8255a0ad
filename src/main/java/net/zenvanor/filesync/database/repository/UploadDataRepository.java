/*
 * Repository for UploadData rows keyed by a String id. It declares lookup and deletion by name,
 * plus a query that reads only the hash column of vortexfilesync_folders for one name and is
 * marked as possibly null.
 */
package net.zenvanor.filesync.database.repository;

import javax.annotation.Nullable;

import net.zenvanor.filesync.database.data.UploadData;
import net.zenvanor.vinject.annotation.component.Repository;
import net.zenvanor.vinject.database.repository.CrudRepository;

@Repository
public interface UploadDataRepository extends CrudRepository<UploadData, String> {

    UploadData findByName(String name);
    void deleteByName(String name);

    @Nullable
    default String getHash(String name) {
        return query("SELECT hash FROM vortexfilesync_folders WHERE name = ?", String.class, name);
    }

}
