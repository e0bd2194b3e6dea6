/*
 * Runs one development-resource sync for an environment under a distributed lock and reports
 * progress through a hook. scan takes the per-environment lock, creates a fresh
 * ResourceCharacterScanner and calls doScan. doScan follows a fixed order: app store, static
 * resources, environment file, then profile upload, calling the matching hook before each step. On
 * success the last update time and base URL are stored in SecResourceConfig, and the scanner and
 * hook are closed in a finally block.
 */
package kd.bos.mc.sec;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.sec.manager.ResourceScannerManager;
import kd.bos.mc.sec.manager.SecResourceConfig;

import org.slf4j.Logger;

/**
 * 开发资源扫描器
 */
public class FormResourceScanner {

	private static final Logger logger = LoggerBuilder.getLogger(FormResourceScanner.class);
	private ResourceCharacterScanner scanner;
	private final SecResourceConfig config;
	private final long envId;

	public FormResourceScanner(long envId) {
		this.envId = envId;
		this.config = new SecResourceConfig(envId);
	}

	public void scan(ViewHook hook) {
		DLock lock = ResourceScannerManager.getLock(envId);
		Throwable primary = null;
		try {
			// tryLock does not wait, so a second sync for the same environment fails at once.
			if (!lock.tryLock()) {
				throw new KDException("当前集群正在执行同步开发资源操作，请勿重复执行");
			}
			scanner = new ResourceCharacterScanner(envId);
			doScan(hook);
		} catch (Throwable t) {
			primary = t;
			throw t;
		} finally {
			// When the scan has already failed, an error from closing the lock is attached as
			// suppressed, so the original exception is the one thrown.
			if (lock != null) {
				if (primary != null) {
					try {
						lock.close();
					} catch (Throwable closeError) {
						primary.addSuppressed(closeError);
					}
				} else {
					lock.close();
				}
			}
		}
	}

	private void doScan(ViewHook hook) {
		try {
			hook.beforeScanAppStore();
			// setEnv runs first so the profile's env section is filled before any scanning.
			scanner.setEnv();
			scanner.scanAppStore();
			hook.beforeScanStaticResource();
			scanner.scanStaticResource();
			hook.beforeScanSetAppEnvFile();
			scanner.scanSetAppEnvFile();
			hook.beforeUploadProfile();
			scanner.uploadProfile();
			hook.afterUploadProfile();

			config.updateLastUpdateTime();
			config.updateBaseUrl(scanner.getSecBaseUrl());
		} catch (Exception e) {
			logger.error("sync resource error.", e);
			throw new KDException(e.getMessage());
		} finally {
			// 关闭连接
			scanner.close();
			hook.close();
		}

	}

	/**
	 * Only valid after scan has created the scanner; before that the field is null.
	 */
	public String getSecBaseUrl() {
		return scanner.getSecBaseUrl();
	}


	/**
	 * 静态工厂，获取默认Hook
	 *
	 * @param view 表单view
	 * @return DefaultHook
	 */
	public static DefaultHook defaultHook(IFormView view) {
		return new DefaultHook(view);
	}


	/**
	 * 默认表单进度钩子
	 */
	public static class DefaultHook implements ViewHook {

		private final IFormView view;
		public DefaultHook(IFormView view) {
			this.view = view;
		}

		public IFormView getView() {
			return view;
		}

		@Override
		public void beforeScanAppStore() {
			// Progress values 10, 30, 80, 90 and 100 follow the step order in doScan.
			getView().showProgressLoading(new LocaleString("正在同步应用仓库资源信息 ..."), 10);
		}

		@Override
		public void beforeScanStaticResource() {
			getView().showProgressLoading(new LocaleString("正在同步静态资源信息 ..."), 30);
		}

		@Override
		public void beforeScanSetAppEnvFile() {
			getView().showProgressLoading(new LocaleString("正在同步环境配置信息 ..."), 80);
		}

		@Override
		public void beforeUploadProfile() {
			getView().showProgressLoading(new LocaleString("正在上传同步描述文件 ..."), 90);
		}

		@Override
		public void afterUploadProfile() {
			getView().showProgressLoading(new LocaleString("同步开发资源信息成功"), 100);
		}

		@Override
		public void close() {
			getView().hideLoading();
		}
	}

	/**
	 * 扫描钩子
	 */
	interface ViewHook {

		/**
		 * 扫描应用仓库钩子
		 */
		void beforeScanAppStore();

		/**
		 * 扫描静态资源钩子
		 */
		void beforeScanStaticResource();

		/**
		 * 扫描环境变量配置钩子
		 */
		void beforeScanSetAppEnvFile();

		/**
		 * 上传描述文件前触发
		 */
		void beforeUploadProfile();

		/**
		 * 分析成功并上传之后触发
		 */
		void afterUploadProfile();

		/**
		 * 后期的资源收尾工作钩子
		 */
		void close();
	}
}
