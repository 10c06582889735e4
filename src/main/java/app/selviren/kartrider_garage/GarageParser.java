/*
 * Fetches a rider's garage pages with Jsoup and turns them into record, item and emblem values for
 * three listener interfaces. The constructor fixes the base URL from the account type and builds
 * the URL-encoded rider query once; every request appends a page path and that query. Each parse
 * method goes through start, which replaces the current ParseTask. Results travel back as
 * Runnables through publishProgress. Page requests carry LoginActivity.loginCookie whenever it is
 * set.
 */
package app.selviren.kartrider_garage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Reads a rider's garage pages (records, items, emblems) in the background and hands each result
 * to its listener on the main thread. One parse runs at a time; stopTask cancels it, and no
 * callback follows.
 */
public class GarageParser {

    /**
     * Results of parseRecord: the three odds rows first, then the grand prix list, both sent only
     * after the whole page is read.
     */
    public interface RecordDataReceiveListener {
        void onOddsReceive(RecordData[] datas);

        void onGrandPrixReceive(ArrayList<GrandPrixData> dataClasses);
    }

    /**
     * Results of parseItem, in this order: the five counts, then each item of the full list one at
     * a time, then the representative items.
     */
    public interface ItemDataReceiveListener {
        void onItemCountReceive(int track, int engine, int track_color, int skin, int item);

        void onAllItemReceive(ItemData data);

        void onRepresentationItemReceive(ArrayList<ItemData> repData);
    }

    /**
     * Results of parseEmblem: the count text first, then one call per emblem in page order.
     */
    public interface EmblemDataReceiveListener {
        void onCountReceive(String count);

        void onEmblemDataReceive(EmblemData data);
    }

    /**
     * Odds and RP of one kind of race: total, speed or item.
     */
    public static class RecordData {
        private final String odds;
        private final String rp;

        RecordData(String odds, String rp) {
            this.odds = odds;
            this.rp = rp;
        }

        public String getOdds() {return odds;}
        public String getRp() {return rp;}
    }

    /**
     * One of the rider's own grand prix records, unlike the top-level GrandPrixData ranking row.
     */
    public static class GrandPrixData {
        private final String name;
        private final String point;
        private final String ranking;

        GrandPrixData(String name, String point, String ranking) {
            this.name = name;
            this.point = point;
            this.ranking = ranking;
        }

        public String getName() {return name;}
        public String getPoint() {return point;}
        public String getRanking() {return ranking;}
    }

    /**
     * One item row. Representative items from the main page carry empty detail and effect, and
     * their remaining time as the count.
     */
    public static class ItemData {
        private final Bitmap image;
        private final String name;
        private final String count;
        private final String detail;
        private final String effect;

        ItemData(Bitmap image, String name, String count, String detail, String effect) {
            this.image = image;
            this.name = name;
            this.count = count;
            this.detail = detail;
            this.effect = effect;
        }

        public Bitmap getImage() {return image;}
        public String getName() {return name;}
        public String getCount() {return count;}
        public String getDetail() {return detail;}
        public String getEffect() {return effect;}
    }

    /**
     * One emblem with its small and its big image; either image is null when it could not be
     * loaded.
     */
    public static class EmblemData {
        private final Bitmap image;
        private final Bitmap bigImage;
        private final String name;
        private final String rating;
        private final String detail;
        private final String condition;
        private final String etc;

        EmblemData(Bitmap image, Bitmap bigImage, String name, String rating, String detail, String condition, String etc) {
            this.image = image;
            this.bigImage = bigImage;
            this.name = name;
            this.rating = rating;
            this.detail = detail;
            this.condition = condition;
            this.etc = etc;
        }

        public Bitmap getImage() {return image;}
        public Bitmap getBigImage() {return bigImage;}
        public String getName() {return name;}
        public String getRating() {return rating;}
        public String getDetail() {return detail;}
        public String getCondition() {return condition;}
        public String getEtc() {return etc;}
    }

    /**
     * Selects what ParseTask reads; readEmblems handles every kind other than RECORD and ITEM.
     */
    private static final int RECORD = 0, ITEM = 1, EMBLEM = 2;

    private final String garageUrl;
    /**
     * Appended after every page path; any further query parameters follow with "&".
     */
    private String riderQuery;
    /**
     * Only the latest task is kept; start cancels the previous one before replacing it.
     */
    private ParseTask task;
    private RecordDataReceiveListener recordListener;
    private ItemDataReceiveListener itemListener;
    private EmblemDataReceiveListener emblemListener;

    public GarageParser(Context context, String nickname, String accountType) {
        // Any account type other than "NAVER" uses the site's garage base.
        this.garageUrl = accountType.equals("NAVER") ? GarageActivity.url_NAVER : GarageActivity.url;
        try {
            this.riderQuery = "?strRiderID=" + URLEncoder.encode(nickname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setRecordDataReceiveListener(RecordDataReceiveListener listener) {
        recordListener = listener;
    }

    public void setItemDataReceiveListener(ItemDataReceiveListener listener) {
        itemListener = listener;
    }

    public void setEmblemDataReceiveListener(EmblemDataReceiveListener listener) {
        emblemListener = listener;
    }

    public void parseRecord() {
        start(RECORD, 0);
    }

    public void parseItem() {
        start(ITEM, 0);
    }

    /**
     * @param category index into R.array.category; 0 is every emblem
     */
    public void parseEmblem(int category) {
        start(EMBLEM, category);
    }

    public boolean isRunning() {
        // A cancelled task counts as stopped at once, even while its background work is still
        // winding down.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled();
    }

    public void stopTask() {
        if (task != null) {
            // cancel(true) also interrupts the background thread; anything the task still
            // publishes is dropped in onProgressUpdate.
            task.cancel(true);
        }
    }

    private void start(int kind, int category) {
        // Cancelling first keeps an older parse's results, such as emblems of a previously chosen
        // category, from reaching listeners that now expect the new one.
        stopTask();
        task = new ParseTask(kind, category);
        task.execute();
    }

    /**
     * A garage page, sent with the login cookie the login screen kept, if any.
     */
    private Document page(String path) throws IOException {
        // Five-second timeout; a slower page throws, and the parse publishes nothing further.
        Connection connection = Jsoup.connect(garageUrl + path).timeout(5 * 1000);
        if (!TextUtils.isEmpty(LoginActivity.loginCookie)) {
            connection.header("Cookie", LoginActivity.loginCookie);
        }
        return connection.get();
    }

    /**
     * Returns null when the image can't be fetched or decoded; the lists show no image then.
     */
    private Bitmap image(String src) {
        try {
            // ignoreContentType lets Jsoup return image bodies, which it otherwise rejects as
            // non-HTML content; the shorter three-second timeout bounds each image request.
            byte[] data = Jsoup.connect(src).ignoreContentType(true).timeout(3000).execute().bodyAsBytes();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs one parse. Each result is handed over through publishProgress, so the listeners run on
     * the main thread in the order the results were read.
     */
    private class ParseTask extends AsyncTask<Void, Runnable, Void> {
        private final int kind;
        private final int category;

        ParseTask(int kind, int category) {
            this.kind = kind;
            this.category = category;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (kind == RECORD) readRecord();
                else if (kind == ITEM) readItems();
                else readEmblems();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Runnable... callbacks) {
            // Checked again here because a Runnable published before the cancel can still be
            // waiting on the main thread's queue.
            if (!isCancelled()) {
                // Every publishProgress call in this task passes exactly one Runnable.
                callbacks[0].run();
            }
        }

        private void readRecord() throws IOException {
            Document doc = page("Record" + riderQuery);
            Elements kinds = doc.select("div.record_odds > dl");
            // Three dl blocks in page order: total, speed, item. A page with fewer blocks throws
            // before anything is published.
            final RecordData[] odds = new RecordData[3];
            for (int i = 0; i < odds.length; i++) {
                odds[i] = new RecordData(kinds.get(i).select("dd.odds").text(), kinds.get(i).select("dd.rp").text());
            }
            final ArrayList<GrandPrixData> grandPrix = new ArrayList<>();
            for (Element row : doc.select("table.tb_gp > tbody > tr")) {
                grandPrix.add(new GrandPrixData(row.child(0).text(), row.child(1).text(), row.child(2).text()));
            }
            // Both calls are queued only after the whole page has been parsed, so either both are
            // queued or neither is.
            publishProgress(() -> recordListener.onOddsReceive(odds));
            publishProgress(() -> recordListener.onGrandPrixReceive(grandPrix));
        }

        private void readItems() throws IOException {
            Document doc = page("Item" + riderQuery);
            final int[] counts = new int[5];
            Elements countCells = doc.select("ul.item_count > li");
            for (int i = 0; i < counts.length; i++) {
                // Counts reach the listener in its parameter order: track, engine, track color,
                // skin, item. A non-numeric cell throws NumberFormatException, and the parse stops
                // before any callback.
                counts[i] = Integer.parseInt(countCells.get(i).text().trim());
            }
            // The counts are published before any item image is fetched.
            publishProgress(() -> itemListener.onItemCountReceive(counts[0], counts[1], counts[2], counts[3], counts[4]));
            for (Element li : doc.select("ul.item_list > li")) {
                // Checked once per row because each row costs an image request; a cancelled parse
                // stops at the next row.
                if (isCancelled()) return;
                final ItemData data = new ItemData(image(li.select("img").attr("src")), li.select("span.name").text(),
                        li.select("span.count").text(), li.select("span.detail").text(), li.select("span.effect").text());
                publishProgress(() -> itemListener.onAllItemReceive(data));
            }
            // The representative items are the ones the garage's main page shows.
            Document main = page("Main" + riderQuery);
            final ArrayList<ItemData> representative = new ArrayList<>();
            // The count is the last remaining-time span with "남음" removed and trimmed; for
            // example, "7일 남음" gives "7일".
            for (Element li : main.select("div#Item li")) {
                representative.add(new ItemData(image(li.select("span.ImgItem img").attr("src")), li.select("span.TxtItem").text(),
                        li.select("span.TxtItemDate").last().text().replace("남음", "").trim(), "", ""));
            }
            // Published once, after every representative image has been loaded.
            publishProgress(() -> itemListener.onRepresentationItemReceive(representative));
        }

        private void readEmblems() throws IOException {
            // category goes into n4Category unchanged.
            Document doc = page("Emblem" + riderQuery + "&n4Category=" + category);
            final String count = doc.select("span.emblem_count").text();
            publishProgress(() -> emblemListener.onCountReceive(count));
            for (Element li : doc.select("ul.emblem_list > li")) {
                if (isCancelled()) return;
                // Two image requests per emblem, small then big, both made before the row is
                // published.
                final EmblemData data = new EmblemData(image(li.select("img.small").attr("src")), image(li.select("img.big").attr("src")),
                        li.select("span.name").text(), li.select("span.rating").text(), li.select("span.detail").text(),
                        li.select("span.condition").text(), li.select("span.etc").text());
                publishProgress(() -> emblemListener.onEmblemDataReceive(data));
            }
        }
    }
}
