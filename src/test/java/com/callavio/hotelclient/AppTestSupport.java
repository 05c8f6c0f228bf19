package com.callavio.hotelclient;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callavio.stubs.HotelServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.launcher.AppHost;

/** What the app's tests share: the stand-in server on a copy of its data, the host, and reading the screen. */
public class AppTestSupport {

    public final File data;
    public final HotelServer server;
    public final AppHost host = new AppHost();

    /** Starts the stand-in hotel server on a fresh copy of stubs/hotel-server/data and points the app at it. */
    public AppTestSupport() throws Exception {
        data = Files.createTempDirectory("hotel-data").toFile();
        copy(new File("stubs/hotel-server/data"), data);
        server = AppHost.startHotelServer(data);
    }

    private static void copy(File from, File to) throws IOException {
        for (File f : from.listFiles()) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) {
                target.mkdirs();
                copy(f, target);
            } else {
                Files.copy(f.toPath(), target.toPath());
            }
        }
    }

    /** Replaces text in a file of the server's data folder (the server reads it on every request). */
    public void editData(String name, String from, String to) throws IOException {
        File f = new File(data, name);
        String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        Files.write(f.toPath(), text.replace(from, to).getBytes("UTF-8"));
    }

    /** The texts of the shown TextViews below root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView && root.isShown()) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    /** Taps the home screen tile of the first module of the type (paging to it) and runs until the app settles. */
    public android.app.Activity openModule(long typeId) {
        android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) host.top()
                .findViewById(com.callavio.hotelinpocket_megapolis.R.id.home_modules_pages);
        View tile = find(pages, typeId);
        for (int i = 1; tile == null && i < pages.getAdapter().getCount(); i++) {
            pages.setCurrentItem(i, false);
            host.runFor(100);
            tile = find(pages, typeId);
        }
        android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) tile.getParent();
        grid.performItemClick(tile, grid.getPositionForView(tile), 0);
        return host.settle();
    }

    private static View find(View root, long typeId) {
        if (root instanceof com.callavio.widgets.ModuleItemViewEx
                && ((com.callavio.widgets.ModuleItemViewEx) root).getModule().getTypeId() == typeId) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), typeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Covers the container's fragment with an empty one kept on the back stack, then goes back, so it makes its view again. */
    public void coverAndReturn(android.app.Activity activity, int container) {
        activity.getFragmentManager().beginTransaction().replace(container, new android.app.Fragment()).addToBackStack(null).commit();
        host.settle();
        activity.getFragmentManager().popBackStackImmediate();
        host.settle();
    }

    public void stop() {
        server.stop();
    }
}
