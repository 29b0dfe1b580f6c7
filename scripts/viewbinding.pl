#!/usr/bin/perl
# Build step: writes a view-binding class (com.quavaren.wallaby.databinding.<Layout>Binding) for
# each layout, as Android's build does: a field for each view with an id, inflate() and bind().
#   usage: viewbinding.pl <res/layout dir> <output source root>
use strict; use warnings;
my ($layouts, $out) = @ARGV;
my $dir = "$out/com/quavaren/wallaby/databinding";
system('mkdir', '-p', $dir);
my %view_pkg = map { $_ => 'android.view' } qw(View ViewGroup ViewStub SurfaceView TextureView);
sub cls { my $t = shift; return $t =~ /\./ ? $t : ($view_pkg{$t} // 'android.widget') . ".$t"; }
sub camel { my $s = shift; $s =~ s/_(\w)/\U$1/g; return $s; }
for my $file (glob("$layouts/*.xml")) {
  open my $fh, '<', $file or die; local $/; my $xml = <$fh>; close $fh;
  $xml =~ s/<!--.*?-->//gs;
  my ($name) = $file =~ m{([^/]+)\.xml$};
  my ($root, $rootTag) = $xml =~ /<([A-Za-z][\w.]*)([\s>][^>]*)/ or next;
  next if $root eq 'merge';
  my $class = join('', map { ucfirst } split /_/, $name) . 'Binding';
  my @views;
  while ($xml =~ /<([A-Za-z][\w.]*)\s([^>]*?)android:id="\@\+id\/(\w+)"/gs) {
    next if $1 eq 'include' || $1 eq 'fragment';
    push @views, [cls($1), camel($3), $3];
  }
  my $rootCls = cls($root);
  my $fields = join '', map { "    public final $$_[0] $$_[1];\n" } @views;
  my $params = join '', map { ", $$_[0] $$_[1]" } @views;
  my $assign = join '', map { "        this.$$_[1] = $$_[1];\n" } @views;
  my ($rootId) = $rootTag =~ /android:id="\@\+id\/(\w+)"/;
  my $finds = join '', map { defined $rootId && $$_[2] eq $rootId ? "        $$_[0] $$_[1] = rootView;\n" : "        $$_[0] $$_[1] = ViewBindings.findChildViewById(rootView, R.id.$$_[2]);\n        if ($$_[1] == null) throw new NullPointerException(\"Missing required view with ID: $$_[2]\");\n" } @views;
  my $args = join '', map { ", $$_[1]" } @views;
  open my $o, '>', "$dir/$class.java" or die;
  print $o <<JAVA;
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class $class implements ViewBinding {
    private final $rootCls rootView;
$fields
    private $class($rootCls rootView$params) {
        this.rootView = rootView;
$assign    }

    \@Override
    public $rootCls getRoot() {
        return rootView;
    }

    public static $class inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static $class inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.$name, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static $class bind(View view) {
        $rootCls rootView = ($rootCls) view;
$finds        return new $class(rootView$args);
    }
}
JAVA
  close $o;
}
