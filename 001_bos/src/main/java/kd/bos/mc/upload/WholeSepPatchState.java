/*
 * Uploads a whole sep patch bundle. It reads the SepPatchList.xml descriptor from the temporary
 * directory and unzips every listed sub-package into that same directory, first checking that each
 * path stays inside it. Each unzipped directory then goes to an upload state chosen by the format
 * version in its own descriptor. Each chosen type is recorded on the shared PatchUpload as a child
 * patch, and modifyReleaseList later uses that record. An optional MC patch is unzipped last,
 * recorded, and installed through a separate PatchUpload.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.McPatch;
import kd.bos.mc.xml.seppkg.SepPatch;
import kd.bos.mc.xml.seppkg.SepPatchList;
import kd.bos.mc.xml.seppkg.releasefile.SepReleaseList;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class WholeSepPatchState extends SingleSepPatchState {
  private static final Logger LOGGER = LoggerBuilder.gotLogger(WholeSepPatchState.class);
  /**
   * Fully qualified names of the state classes that sepPatchUpload loads by reflection; each needs
   * a public (PatchUpload, String, boolean) constructor and must extend SingleSepPatchState for
   * the cast to succeed.
   */
  private static final String CLASS_PATH_SEP = "kd.bos.mc.upload.SingleSepPatchState";
  private static final String CLASS_PATH_SEP_LANG = "kd.bos.mc.upload.SepLangPatchState";
  private static final String CLASS_PATH_SEP_EMER = "kd.bos.mc.upload.EmergencyPatchState";

  public WholeSepPatchState(final PatchUpload patchUpload, final String tempPatchPath, final boolean grayPatch) {
    super(patchUpload, tempPatchPath, grayPatch);
  }

  @Override
  public void upload() throws IOException, JAXBException {
    // 1. jabx解析SepPatchList.xml文件得到bean
    SepPatchList sepPatchList = JaxbUtils.xml2Bean(tempPatchPath + getPatchProfileName(), SepPatchList.class);
    // 2. 遍历解压每个散件包, 包名和路径都从SepPatchList中获取
    unzipSepPatch(sepPatchList, tempPatchPath);

    // A set, so two entries with the same name collapse into one upload, and iteration order need
    // not follow the descriptor's list order.
    Set<String> sepUnzipDirectories = getSepUnzipDirectories(sepPatchList, tempPatchPath);
    // Each sub-package descriptor is read under the parent's profile name, not SepPatchList.xml,
    // because this class overrides getPatchProfileName only for the bundle-level list.
    for (String sepUnzipDirectory : sepUnzipDirectories) {
      // 3. 按散件包描述文件的格式版本上传对应的散件包
      sepPatchUpload(sepUnzipDirectory, super.getPatchProfileName());
    }

    // The MC patch runs after every sub-package, so its WHOLE_SEP_5_0 record is added last.
    if (sepPatchList.getMcPatch() != null) {
      // 4. 上传MC自身的补丁包
      mcPatchUpload(sepPatchList.getMcPatch(), tempPatchPath);
    }
  }

  /**
   * Reads the sub-package descriptor, picks the state class by its format version and records the
   * matching PatchType on the shared PatchUpload. That state then uploads the directory with the
   * already parsed descriptor. Example: ver "3.1" builds an EmergencyPatchState and records
   * EMERGENCY_SEP. Any version other than 2.0, 3.0, 3.1 or 3.2 throws KDException code 609.
   */
  protected void sepPatchUpload(String sepPatchPath, String profileName) throws IOException, JAXBException {
    KdpkgsV2 kdpkgsV2 = JaxbUtils.xml2Bean(sepPatchPath + profileName, KdpkgsV2.class);
    String ver = kdpkgsV2.getFormat().getVer();
    SingleSepPatchState state;

    // 根据描述文件的格式版本选择对应的上传状态类
    try {
      switch (ver) {
        case "2.0":
        case "3.0":
          Class<?> sepClazz = Class.forName(CLASS_PATH_SEP);
          Constructor<?> sepConstructor = sepClazz.getConstructor(PatchUpload.class, String.class, boolean.class);
          // The new state shares this upload's PatchUpload and gray flag but is rooted at the
          // sub-package directory.
          state = (SingleSepPatchState) sepConstructor.newInstance(patchUpload, sepPatchPath, isGrayPatch());
          patchUpload.setChildPatches(PatchType.SINGLE_SEP, kdpkgsV2);
          break;
        case "3.1":
          Class<?> emerClazz = Class.forName(CLASS_PATH_SEP_EMER);
          Constructor<?> emerConstructor = emerClazz.getConstructor(PatchUpload.class, String.class, boolean.class);
          state = (SingleSepPatchState) emerConstructor.newInstance(patchUpload, sepPatchPath, isGrayPatch());
          patchUpload.setChildPatches(PatchType.EMERGENCY_SEP, kdpkgsV2);
          break;
        case "3.2":
          Class<?> langClazz = Class.forName(CLASS_PATH_SEP_LANG);
          Constructor<?> langConstructor = langClazz.getConstructor(PatchUpload.class, String.class, boolean.class);
          state = (SingleSepPatchState) langConstructor.newInstance(patchUpload, sepPatchPath, isGrayPatch());
          patchUpload.setChildPatches(PatchType.LANG_SEP, kdpkgsV2);
          break;
        default:
          throw new KDException(new ErrorCode(String.valueOf(609), String.format("parse format ver %s error", ver)));
      }
    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
      // Reflection failures are only logged, and returning here skips the sub-package without
      // recording it; upload then continues with the next directory.
      LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
      return;
    }
    state.sepPatchUpload(sepPatchPath, profileName, kdpkgsV2);
  }

  /**
   * Unzips the MC patch, reads kdpkgs.xml from its directory and records it on this upload's
   * PatchUpload. A fresh PatchUpload from UploadFactory.self() and a SelfPatchUpload then install
   * it, backing up before uploading. The local patchUpload shadows the field, and
   * try-with-resources closes both whether upload returns or throws.
   */
  protected void mcPatchUpload(McPatch mcPatch, String tempUnzipPatchPath) throws IOException, JAXBException {
    unzipMcPatch(mcPatch, tempUnzipPatchPath);
    // The directory name is the archive name with every ".zip" removed, e.g. "mc.zip" becomes "mc"
    // under the temp path.
    String mcPatchPath = CommonUtils.getDirPath(tempUnzipPatchPath + mcPatch.getName().replace(".zip", StringUtils.getEmpty()));
    KdpkgsV2 kdpkgsV2 = JaxbUtils.xml2Bean(mcPatchPath + "kdpkgs.xml", KdpkgsV2.class);
    this.patchUpload.setChildPatches(PatchType.WHOLE_SEP_5_0, kdpkgsV2);
    // 新建一个PatchUpload，上传kd.bos.mc的补丁包
    try (PatchUpload patchUpload = PatchUpload.create(UploadFactory.self());
         SelfPatchUpload patchState = new SelfPatchUpload(patchUpload, mcPatchPath);
    ) {
      patchState.backup();
      patchState.upload();
    }
  }

  private Set<String> getSepUnzipDirectories(SepPatchList sepPatchList, String tempUnzipPatchPath) {
    return sepPatchList.getSepPatches().stream()
        .map(patch -> CommonUtils.getDirPath(tempUnzipPatchPath + patch.getName().replace(".zip", StringUtils.getEmpty())))
        .collect(Collectors.toSet());
  }


  /**
   * Each archive is located at temp path + its listed path + name. Both that file and temp path +
   * name must resolve inside the temp directory before extraction into it. A failed check throws
   * IOException, and the remaining sub-packages are not extracted.
   */
  private void unzipSepPatch(SepPatchList sepPatchList, String tempUnzipPatchPath) throws IOException {
    for (SepPatch sepPatch : sepPatchList.getSepPatches()) {
      String name = sepPatch.getName();
      String path = sepPatch.getPath();
      String sepPatchPath = tempUnzipPatchPath + CommonUtils.getDirPath(path) + name;
      checkInsideDir(tempUnzipPatchPath, sepPatchPath);
      checkInsideDir(tempUnzipPatchPath, tempUnzipPatchPath + name);
      ZipUtils.unzip(new MCFile(sepPatchPath).getFile(), tempUnzipPatchPath, true);
    }
  }

  /**
   * Canonical paths resolve ".." and symbolic links, and Path.startsWith compares whole name
   * elements. So base /tmp/p rejects /tmp/p/../x.zip (canonical /tmp/x.zip) and also /tmp/px.
   */
  private static void checkInsideDir(String baseDir, String filePath) throws IOException {
    Path base = new File(baseDir).getCanonicalFile().toPath();
    Path target = new File(filePath).getCanonicalFile().toPath();
    if (!target.startsWith(base)) {
      throw new IOException(String.format("patch file %s is outside directory %s", filePath, baseDir));
    }
  }

  /**
   * Applies the same location rule and inside-directory checks as for sub-packages, to the single
   * MC archive.
   */
  private void unzipMcPatch(McPatch mcPatch, String tempUnzipPatchPath) throws IOException {
    String name = mcPatch.getName();
    String path = mcPatch.getPath();
    String mcPatchPath = tempUnzipPatchPath + CommonUtils.getDirPath(path) + name;
    checkInsideDir(tempUnzipPatchPath, mcPatchPath);
    checkInsideDir(tempUnzipPatchPath, tempUnzipPatchPath + name);
    ZipUtils.unzip(new MCFile(mcPatchPath).getFile(), tempUnzipPatchPath, true);
  }

  /**
   * Writes a release list only when exactly one PatchType was collected; with zero or several
   * types nothing is written or uploaded. The file for that type is read if it exists or else
   * created empty. It is then merged with the collected descriptors by genSepReleaseList, written
   * back and uploaded.
   */
  @Override
  public void modifyReleaseList() throws IOException, JAXBException {
    Map<PatchType, Set<KdpkgsV2>> childPatches = patchUpload.getChildPatches();
    if (childPatches.size() == 1) {
      for (Map.Entry<PatchType, Set<KdpkgsV2>> entry : childPatches.entrySet()) {
        PatchType patchType = entry.getKey();
        this.releaseFile = getSepReleaseFile(patchType);
        SepReleaseList sepReleaseList = new SepReleaseList();
        if (releaseFile.exists()) {
          sepReleaseList = JaxbUtils.xml2Bean(releaseFile.getAbsolutePath(), SepReleaseList.class);
        } else {
          releaseFile.createNewFile();
        }
        genSepReleaseList(sepReleaseList, entry.getValue());
        writeReleaseFile(releaseFile, sepReleaseList, SepReleaseList.class);
        uploadReleaseList();
      }
    }
  }

  /**
   * Emergency and language types have their own release lists; every other type, including
   * SINGLE_SEP and WHOLE_SEP_5_0, uses the general sep list.
   */
  protected File getSepReleaseFile(final PatchType patchType) throws IOException {
    switch (patchType) {
      case EMERGENCY_SEP:
        return patchUpload.getEmerReleaseList();
      case LANG_SEP:
        return patchUpload.getSepLangReleaseList();
      default:
        return patchUpload.getSepReleaseList();
    }
  }

  @Override
  public String getPatchProfileName() {
    return "SepPatchList.xml";
  }

  @Override
  protected void uploadReleaseList() throws IOException {
    super.uploadReleaseList();
  }
}
