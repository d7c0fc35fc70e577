#!/usr/bin/perl
# The Web Viewer: shows one exported calendar (Databases/<name>/calendar.events, written by the
# server's web export) as an HTML page. The server runs this with "perl -x<root>/WWW/cgi-bin/Calendars",
# so the Databases folder is here. The button bar asks "calendar.cgi?calendar=<name>&zone=<zone>";
# the name's folder has "_" for each space. Each line of the file is one day of an event:
# day|month|year|creator|creator|weekday|mail|title|time|details|id|date|colour (already HTML).
my %in;
foreach (split(/&/, $ENV{'QUERY_STRING'})) {
	my ($key, $value) = split(/=/, $_, 2);
	$value =~ tr/+/ /;
	$value =~ s/%([0-9A-Fa-f]{2})/chr(hex($1))/ge;
	$in{$key} = $value;
}
(my $folder = $in{'calendar'}) =~ tr/ /_/;
# the name and zone as shown on the page
my ($name, $zone) = ($in{'calendar'}, $in{'zone'});
foreach ($name, $zone) {
	s/&/&amp;/g;
	s/</&lt;/g;
	s/>/&gt;/g;
}
my @days;
if (open(my $events, "<", "Databases/$folder/calendar.events")) {
	while (<$events>) {
		chomp;
		push(@days, [split(/\|/)]);
	}
	close($events);
}
print "Content-type: text/html\n\n";
print "<html>\n<head>\n<title>Calendar of $name</title>\n</head>\n<body>\n<h2>Calendar of $name</h2>\n";
if (@days) {
	print "<p>Times are in $zone.</p>\n" if ($zone ne "");
	print "<table border=1 cellpadding=4>\n<tr><th>Date</th><th>Time</th><th>Event</th><th>Details</th></tr>\n";
	foreach my $d (sort { $a->[2] <=> $b->[2] || $a->[1] <=> $b->[1] || $a->[0] <=> $b->[0] } @days) {
		print "<tr><td>$d->[5] $d->[1]/$d->[0]/$d->[2]</td><td>$d->[8]</td><td><font color=\"#$d->[12]\">$d->[7]</font></td><td>$d->[9]</td></tr>\n";
	}
	print "</table>\n";
} else {
	print "<p>No events are exported for $name.</p>\n";
}
print "</body>\n</html>\n";
