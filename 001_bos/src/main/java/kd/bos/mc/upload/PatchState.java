/*
 * Contract for one patch kind: validate it, upload the package, then update its release list. S is
 * the package descriptor and P is the list type.
 */
package kd.bos.mc.upload;

import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 *
 * @param <S> 补丁类
 * @param <P> 补丁清单类
 */
public interface PatchState<S,P> {

    void validate() throws IOException, JAXBException;

    void upload() throws IOException, JAXBException, UploadException;

    void modifyReleaseList() throws IOException, JAXBException;

    /**
     * 补丁从服务器下载路径
     */
    String getReleasePath(S kdpkgs);

}
