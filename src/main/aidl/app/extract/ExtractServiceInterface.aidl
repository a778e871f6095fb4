package app.extract;

// The layout extract service of com.oplus.phonemanager (action com.oplus.phonemanager.ACTION_LAYOUT_EXTRACT).
interface ExtractServiceInterface {
    void extract(String packageName, String activityName);
    void exitActivity(String packageName, String activityName);
}
