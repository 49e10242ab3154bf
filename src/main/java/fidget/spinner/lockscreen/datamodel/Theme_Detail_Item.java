package fidget.spinner.lockscreen.datamodel;

/**
 * One row of rma_table_theme_detail: a theme of the catalogue and, once downloaded, its image.
 */
public class Theme_Detail_Item {

    public enum DownloadState {
        QUEUED,
        DOWNLOADING,
        COMPLETE
    }

    int theme_id;
    String theme_url;
    int theme_layout;
    int download_flag;
    byte[] theme_back;
    DownloadState downloadState;

    public Theme_Detail_Item(int theme_id, String theme_url, int theme_layout, int download_flag, byte[] theme_back) {
        this.theme_id = theme_id;
        this.theme_url = theme_url;
        this.theme_layout = theme_layout;
        this.download_flag = download_flag;
        this.theme_back = theme_back;
    }

    public int getTheme_id() {
        return theme_id;
    }

    public String getTheme_url() {
        return theme_url;
    }

    public int getTheme_layout() {
        return theme_layout;
    }

    /**
     * 0 while the theme is only in the catalogue, 1 once its image is stored in theme_back.
     */
    public int getDownload_flag() {
        return download_flag;
    }

    public byte[] getTheme_back() {
        return theme_back;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }
}
