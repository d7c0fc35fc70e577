#!/usr/bin/perl
# Shows the newest server log (logs/OTPLog<day>.txt under the server root) as plain text.
# The server runs this with "perl -x<root>/WWW/Dalbetec", so the log folder is ../../logs.
my @logs = sort { -M $a <=> -M $b } glob("../../logs/OTPLog*.txt");
print "Content-type: text/plain\n\n";
if (@logs && open(my $log, "<", $logs[0])) {
	print while <$log>;
	close($log);
} else {
	print "No server log found.\n";
}
