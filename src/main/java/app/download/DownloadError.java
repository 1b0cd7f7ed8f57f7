/*
 * Reasons a download is judged invalid, covering a changed local record, a missing file, an
 * unsupported output stream, and server replies whose ETag, range or length disagree with the
 * request.
 */
package app.download;

public enum DownloadError {
    /**
     * 下载信息不完整(数据已经被修改)
     */
    INFO_DIRTY,
    /**
     * 文件不存在
     */
    FILE_NOT_EXIST,
    /**
     * 输出流不支持
     */
    OUTPUT_STREAM_NOT_SUPPORT,
    /**
     * 响应返回的ETag是变化的ETag
     */
    RESPONSE_ETAG_CHANGED,
    /**
     * 响应返回的precondition fail错误
     */
    RESPONSE_PRECONDITION_FAILED,
    /**
     * 响应201的range信息与请求的range不符
     */
    RESPONSE_CREATED_RANGE_NOT_FROM_0,
    RESPONSE_RESET_RANGE_NOT_FROM_0,
    /**
     * 响应返回的Content-Length变化
     */
    CONTENT_LENGTH_CHANGED,
}
