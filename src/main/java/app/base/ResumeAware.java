package app.base;

/**
 * フラグメントの表示タイミングを検知させる為に、android.support.v4.app.Fragmentをこれを使って拡張するようにする
 */
public interface ResumeAware {

	/**
	 * resumeの検知を知らせるリスナー
	 */
	interface ResumeListener {
		/**
		 * BaseFragment calls this from onResume every time the fragment resumes.
		 */
		void onResumed();
	}

	/**
	 * リスナーを設定する
	 *
	 * @param listener リスナー
	 */
	void setOnResumeListener(ResumeListener listener);

	/**
	 * リスナーを外す
	 */
	void removeOnResumeListener();
}
