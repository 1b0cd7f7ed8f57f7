/*
 * Final outcomes of a download task: success, error, cancellation, a file or task conflict, or a
 * failed preallocation.
 */
package app.download;

public enum DownloadStatus {
    /**
     * 下载已完成
     */
    COMPLETED,
    /**
     * 下载出错
     */
    ERROR,
    /**
     * 下载被取消
     */
    CANCELED,
    /**
     * 文件被霸占
     */
    FILE_BUSY,
    /**
     * 同一个url和存储路径被下载引擎下载
     */
    SAME_TASK_BUSY,
    /**
     * 预分配失败
     */
    PRE_ALLOCATE_FAILED
}
